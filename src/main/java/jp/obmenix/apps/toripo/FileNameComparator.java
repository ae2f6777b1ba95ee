/*
 * Orders files by name with String.compareTo, which is case-sensitive; both arguments must be File
 * objects, or the casts throw.
 */
package jp.obmenix.apps.toripo;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {
    public int compareNames(File lhs, File rhs) {
        return lhs.getName().compareTo(rhs.getName());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareNames((File) lhs, (File) rhs);
    }
}
