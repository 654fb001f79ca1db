package cloud.eltalio.kanikaracakuranmp3;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal, a null and a non-null are not. */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
