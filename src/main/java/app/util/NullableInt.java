/*
 * Holds an int that may be unset. matches returns false while it is unset, and clear makes it
 * unset again.
 */
package app.util;

public final class NullableInt {
    private Integer value;

    public final boolean matches(int i) {
        Integer num = this.value;
        return num != null && num.intValue() == i;
    }

    public final void clear() {
        this.value = null;
    }

    public final void setValue(int i) {
        this.value = Integer.valueOf(i);
    }
}
