// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public class AVQuery<T extends AVObject> {
    public enum CachePolicy { CACHE_ELSE_NETWORK }

    final String className;
    final List<Predicate<Store.Rec>> conds = new ArrayList<>();

    public AVQuery(String className) {
        this.className = className;
    }

    /** All the conditions of the given queries together, over the class of the first. */
    public static <T extends AVObject> AVQuery<T> and(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<>(queries.get(0).className);
        for (AVQuery<T> each : queries) q.conds.addAll(each.conds);
        return q;
    }

    /** Equal to a value; an object is compared as a pointer by objectId; "objectId" is the object's own id. */
    public AVQuery<T> whereEqualTo(final String key, Object value) {
        final Object p = Store.probe(value);
        conds.add(r -> Store.eq(Store.value(r, key), p));
        return this;
    }

    public AVQuery<T> whereContainedIn(final String key, Collection<?> values) {
        final List<?> p = (List<?>) Store.probe(values);
        conds.add(r -> Store.in(Store.value(r, key), p));
        return this;
    }

    public AVQuery<T> whereContains(final String key, final String substring) {
        conds.add(r -> {
            Object v = Store.value(r, key);
            return v instanceof String && ((String) v).contains(substring);
        });
        return this;
    }

    public AVQuery<T> whereWithinKilometers(final String key, AVGeoPoint point, final double maxDistance) {
        final AVGeoPoint p = point.copy();
        conds.add(r -> {
            Object v = Store.value(r, key);
            return v instanceof AVGeoPoint && ((AVGeoPoint) v).kilometersTo(p) <= maxDistance;
        });
        return this;
    }

    /** Accepted: pointers always come back with their fields. */
    public AVQuery<T> include(String key) {
        return this;
    }

    /** Accepted: every query reads the store. */
    public void setCachePolicy(CachePolicy policy) {
    }

    /** Accepted: every query reads the store. */
    public void setMaxCacheAge(long maxCacheAge) {
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        return (List<T>) Store.select(className, this::matches);
    }

    private boolean matches(Store.Rec r) {
        for (Predicate<Store.Rec> c : conds) if (!c.test(r)) return false;
        return true;
    }

    /** The first match, or null when none. */
    public T getFirst() throws AVException {
        List<T> l = find();
        return l.isEmpty() ? null : l.get(0);
    }

    @SuppressWarnings("unchecked")
    public T get(String objectId) throws AVException {
        List<AVObject> l = Store.select(className, r -> r.id.equals(objectId) && matches(r));
        if (l.isEmpty()) throw new AVException(101, "Object is not found.");
        return (T) l.get(0);
    }

    public void findInBackground(final FindCallback<T> callback) {
        List<T> res = null;
        AVException err = null;
        try {
            res = find();
        } catch (AVException e) {
            err = e;
        }
        final List<T> l = res;
        final AVException e = err;
        Store.post(() -> callback.done(l, e));
    }

    public void getFirstInBackground(final GetCallback<T> callback) {
        T res = null;
        AVException err = null;
        try {
            res = getFirst();
        } catch (AVException e) {
            err = e;
        }
        final T o = res;
        final AVException e = err;
        Store.post(() -> callback.done(o, e));
    }

    public void getInBackground(String objectId, final GetCallback<T> callback) {
        T res = null;
        AVException err = null;
        try {
            res = get(objectId);
        } catch (AVException e) {
            err = e;
        }
        final T o = res;
        final AVException e = err;
        Store.post(() -> callback.done(o, e));
    }

    /** Runs a CQL update, delete or select (see Cql); ? takes the params in order. */
    public static void doCloudQueryInBackground(String cql, final CloudQueryCallback<AVCloudQueryResult> callback,
            Object... params) {
        AVCloudQueryResult res = null;
        AVException err = null;
        try {
            res = Cql.run(cql, params);
        } catch (AVException e) {
            err = e;
        }
        final AVCloudQueryResult r = res;
        final AVException e = err;
        Store.post(() -> callback.done(r, e));
    }
}
