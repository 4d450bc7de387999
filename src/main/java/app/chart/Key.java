/*
 * Identifies an item in a chart grid as one of four immutable value types, Dataset, Dimension,
 * Measurement or Visit, each holding int coordinates. Every ordering, whether through
 * Comparable.compareTo or compareWith, is handed to GridLevelComparatorKt.compareLevels, so the
 * sorting rules across kinds are set there. Each type defines equals and hashCode over all of its
 * own fields, so keys work as map keys and set members, and instances of different types are never
 * equal.
 */
package app.chart;

/**
 * With no permits clause, sealed limits implementers to the types in this file, which are the four
 * nested classes.
 */
public sealed interface Key extends Comparable
{
	/**
	 * Dataset keys carry a hierarchy level, additional dimensions and an order; Measurement also
	 * stores these three under its dataset-prefixed fields.
	 */
	final class Dataset implements Key
	{
		private final int index;
		
		private final int hierarchyLevel;
		
		private final int additionalDimensions;
		
		private final int order;
		
		public Dataset(int index, int hierarchyLevel, int additionalDimensions, int order)
		{
			this.index = index;
			this.hierarchyLevel = hierarchyLevel;
			this.additionalDimensions = additionalDimensions;
			this.order = order;
		}
		
		public final int getAdditionalDimensions()
		{
			return additionalDimensions;
		}
		
		@Override
		public int compareTo(Object other)
		{
			// The cast throws ClassCastException for an argument that is not a Key, and a null
			// argument reaches compareWith as null.
			return compareWith((Key) other);
		}
		
		public final int getIndex()
		{
			return index;
		}
		
		public final int getOrder()
		{
			return order;
		}
		
		public final int getHierarchyLevel()
		{
			return hierarchyLevel;
		}
		
		@Override
		public int compareWith(Key other)
		{
			return GridLevelComparatorKt.compareLevels(this, other);
		}
		
		@Override
		public String toString()
		{
			return "Dataset(index="+index+", hierarchyLevel="+hierarchyLevel+", additionalDimensions="+additionalDimensions+", order="+order+")";
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Dataset)) return false;
			Dataset dataset = (Dataset) o;
			if (index != dataset.index) return false;
			if (hierarchyLevel != dataset.hierarchyLevel) return false;
			if (additionalDimensions != dataset.additionalDimensions) return false;
			return order == dataset.order;
		}
		
		@Override
		public int hashCode()
		{
			// Uses the usual 31-multiplier hash, so Dataset(1, 2, 3, 4) gives ((1*31+2)*31+3)*31+4
			// = 31810; large values wrap on int overflow.
			int result = index;
			result = 31 * result + hierarchyLevel;
			result = 31 * result + additionalDimensions;
			result = 31 * result + order;
			return result;
		}
	}
	
	final class Dimension implements Key
	{
		private final int index;
		
		private final int dimensionMetaId;
		
		/**
		 * The dimensionId argument is stored as dimensionMetaId, the name used by the getter,
		 * equals, hashCode and toString.
		 */
		public Dimension(int index, int dimensionId)
		{
			this.index = index;
			dimensionMetaId = dimensionId;
		}
		
		public final int getDimensionMetaId()
		{
			return dimensionMetaId;
		}
		
		@Override
		public int compareTo(Object other)
		{
			return compareWith((Key) other);
		}
		
		public final int getIndex()
		{
			return index;
		}
		
		@Override
		public int compareWith(Key other)
		{
			return GridLevelComparatorKt.compareLevels(this, other);
		}
		
		@Override
		public String toString()
		{
			return "Dimension(index="+index+", dimensionMetaId="+dimensionMetaId+")";
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Dimension)) return false;
			Dimension dimension = (Dimension) o;
			if (index != dimension.index) return false;
			return dimensionMetaId == dimension.dimensionMetaId;
		}
		
		@Override
		public int hashCode()
		{
			int result = index;
			result = 31 * result + dimensionMetaId;
			return result;
		}
	}
	
	/**
	 * Measurement keys identify a value by its own index and order plus three dataset-prefixed
	 * fields that parallel Dataset's hierarchy level, additional dimensions and order.
	 */
	final class Measurement implements Key
	{
		private final int index;
		
		private final int order;
		private final int datasetHierarchyLevel;
		private final int datasetAdditionalDimensions;
		private final int datasetOrder;
		
		public Measurement(int index, int order, int datasetHierarchyLevel, int datasetAdditionalDimensions, int datasetOrder)
		{
			this.index = index;
			this.order = order;
			this.datasetHierarchyLevel = datasetHierarchyLevel;
			this.datasetAdditionalDimensions = datasetAdditionalDimensions;
			this.datasetOrder = datasetOrder;
		}
		
		public final int getDatasetAdditionalDimensions()
		{
			return datasetAdditionalDimensions;
		}
		
		@Override
		public int compareTo(Object other)
		{
			return compareWith((Key) other);
		}
		
		public final int getDatasetOrder()
		{
			return datasetOrder;
		}
		
		public final int getDatasetHierarchyLevel()
		{
			return datasetHierarchyLevel;
		}
		
		@Override
		public int compareWith(Key other)
		{
			return GridLevelComparatorKt.compareLevels(this, other);
		}
		
		public final int getIndex()
		{
			return index;
		}
		
		@Override
		public String toString()
		{
			return "Measurement(index="+index+", order="+order+", datasetHierarchyLevel="+datasetHierarchyLevel+", datasetAdditionalDimensions="+datasetAdditionalDimensions+", datasetOrder="+datasetOrder+")";
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Measurement)) return false;
			Measurement that = (Measurement) o;
			if (index != that.index) return false;
			if (order != that.order) return false;
			if (datasetHierarchyLevel != that.datasetHierarchyLevel) return false;
			// All five fields must match for equality, the same five fields that are mixed into
			// hashCode.
			if (datasetAdditionalDimensions != that.datasetAdditionalDimensions)
				return false;
			return datasetOrder == that.datasetOrder;
		}
		
		@Override
		public int hashCode()
		{
			int result = index;
			result = 31 * result + order;
			result = 31 * result + datasetHierarchyLevel;
			result = 31 * result + datasetAdditionalDimensions;
			result = 31 * result + datasetOrder;
			return result;
		}
		
		public final int getOrder()
		{
			return order;
		}
	}
	
	final class Visit implements Key
	{
		private final int index;
		
		private final int order;
		
		public Visit(int index, int order)
		{
			this.index = index;
			this.order = order;
		}
		
		public final int getIndex()
		{
			return index;
		}
		
		@Override
		public int compareTo(Object other)
		{
			return compareWith((Key) other);
		}
		
		public final int getOrder()
		{
			return order;
		}
		
		@Override
		public int compareWith(Key other)
		{
			return GridLevelComparatorKt.compareLevels(this, other);
		}
		
		@Override
		public String toString()
		{
			return "Visit(index="+index+", order="+order+")";
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof Visit)) return false;
			Visit visit = (Visit) o;
			if (index != visit.index) return false;
			return order == visit.order;
		}
		
		@Override
		public int hashCode()
		{
			// Visit(2, 3) hashes to 2*31+3 = 65; equal visits always give equal hashes because
			// both methods use the same two fields.
			int result = index;
			result = 31 * result + order;
			return result;
		}
	}
	
	/**
	 * Its result is returned directly from compareTo, so it must follow the Comparable sign
	 * convention for sorting to work.
	 */
	int compareWith(Key prev);
}
