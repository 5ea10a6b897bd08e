package com.zalvetro.javascript.debugger.util;

/**
 * Orders property ids: numeric ids (array indexes) first in numeric order, then the others by their
 * string form.
 */
public class PropNameComparator {

    public static final java.util.Comparator<Object> Comparator = new java.util.Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            boolean isNum1 = o1 instanceof Number;
            boolean isNum2 = o2 instanceof Number;
            if (isNum1 && isNum2)
                return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
            if (isNum1 != isNum2)
                return isNum1 ? -1 : 1;
            return o1.toString().compareTo(o2.toString());
        }
    };
}
