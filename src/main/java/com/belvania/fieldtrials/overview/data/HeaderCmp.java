/*
 * Orders grid header entries of four kinds: dimensions by name then n, datasets by order then n,
 * measurements by dataset order, measurement order, then n, and visits by n. Each compareTo
 * returns -1 for an argument of another kind, from either side, so the order holds only among
 * entries of one kind.
 */
package com.belvania.fieldtrials.overview.data;

import com.belvania.fieldtrials.backend.db.models.Dataset;

interface HeaderCmp {
    int compareTo(HeaderCmp o);

    class DimCmp implements HeaderCmp {
        private String name;
        private int n;

        DimCmp(String name, int n) {
            this.name = name;
            this.n = n;
        }

        @Override
        public int compareTo(HeaderCmp o) {
            if (!(o instanceof DimCmp)) {
                return -1;
            }
            // String.compareTo makes this ordering lexicographic and case-sensitive.
            final int firstDiff = name.compareTo(((DimCmp) o).name);
            if (firstDiff == 0) {
                // n breaks ties between equal names; n 2 against n 5 gives -3.
                return n - ((DimCmp) o).n;
            } else {
                return firstDiff;
            }
        }
    }

    class DatasetCmp implements HeaderCmp {
        private Dataset ds;
        private int n;

        DatasetCmp(Dataset ds, int n) {
            this.ds = ds;
            this.n = n;
        }

        @Override
        public int compareTo(HeaderCmp o) {
            if (!(o instanceof DatasetCmp)) {
                return -1;
            }
            final int firstDiff = ds.order - ((DatasetCmp) o).ds.order;
            if (firstDiff == 0) {
                return n - ((DatasetCmp) o).n;
            } else {
                return firstDiff;
            }
        }
    }

    class MMCmp implements HeaderCmp {
        private Dataset ds;
        private MeasurementDescr mm;
        private int n;

        MMCmp(Dataset ds, MeasurementDescr mm, int n) {
            this.ds = ds;
            this.mm = mm;
            this.n = n;
        }

        @Override
        public int compareTo(HeaderCmp o) {
            if (!(o instanceof MMCmp)) {
                return -1;
            }
            final int firstDiff = ds.order - ((MMCmp) o).ds.order;
            if (firstDiff == 0) {
                // Measurement order only decides between entries whose datasets share the same
                // order.
                final int secondDiff = mm.order() - ((MMCmp) o).mm.order();
                if (secondDiff == 0) {
                    return n - ((MMCmp) o).n;
                }
                return secondDiff;
            } else {
                return firstDiff;
            }
        }
    }

    class VisitCmp implements HeaderCmp {
        int n;

        VisitCmp(int n) {
            this.n = n;
        }

        @Override
        public int compareTo(HeaderCmp o) {
            if (!(o instanceof VisitCmp)) {
                return -1;
            }
            // Subtraction gives the sign directly; visit 1 against visit 3 gives -2.
            return n - ((VisitCmp) o).n;
        }
    }
}
