/*
 * Pairs a load state with either data or an error message in final fields. It is built through the
 * success, error and loading factories. equals and hashCode compare all three fields, so two
 * results with the same content count as equal.
 */
package com.solvodor.duview.utils;

public class Resource<T> {

    public final LoadState status;

    public final T data;

    public final String message;

    public Resource(LoadState status, T data, String message) {
        this.status = status;
        this.message = message;
        this.data = data;
    }



    /**
     * success leaves message null, error leaves data null, and loading leaves both null.
     */
    public static <T> Resource<T> success(T data) {
        return new Resource<>(LoadState.SUCCESS, data, null);
    }



    /**
     * T is inferred from the target type, so an error can be assigned to a Resource of any type.
     */
    public static <T> Resource<T> error(String msg) {
        return new Resource<>(LoadState.ERROR, null, msg);
    }



    public static <T> Resource<T> loading() {
        return new Resource<>(LoadState.LOADING, null, null);
    }


    @Override
    public boolean equals(Object o) {
        // Two objects are equal when they have the same class and status, and their message and
        // data are equal under null-safe equals. For example, two loading() results are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Resource<?> resource = (Resource<?>) o;
        if (status != resource.status) return false;
        if (message != null ? !message.equals(resource.message) : resource.message != null)
            return false;
        return data != null ? data.equals(resource.data) : resource.data == null;
    }

    @Override
    public int hashCode() {
        // status must not be null here; every factory sets it. The three hashes are combined with
        // the usual multiply-by-31 pattern.
        int result = status.hashCode();
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}
