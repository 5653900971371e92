// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
// This is the process-wide store shared by every class of the stand-in.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

final class Store {
    static final Object LOCK = new Object();
    static final Map<String, Map<String, Rec>> classes = new HashMap<>();
    static final Map<String, String> smsCodes = new HashMap<>();
    static AVUser current;

    /** A stored object: its fields hold stored values (Ptr for objects, copies of files and points). */
    static final class Rec {
        final String cls, id;
        final Date createdAt = new Date();
        Date updatedAt = createdAt;
        final Map<String, Object> f = new LinkedHashMap<>();
        String password;

        Rec(String cls, String id) { this.cls = cls; this.id = id; }
    }

    /** A stored pointer to another object. */
    static final class Ptr {
        final String cls, id;

        Ptr(String cls, String id) { this.cls = cls; this.id = id; }
    }

    private Store() {}

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static AVObject make(String cls) {
        return "_User".equals(cls) ? new AVUser() : new AVObject(cls);
    }

    static Map<String, Rec> table(String cls) {
        return classes.computeIfAbsent(cls, k -> new LinkedHashMap<>());
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Writes a new object; children not yet saved are saved first. */
    static Rec insert(AVObject o) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> vals = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : o.fields.entrySet()) vals.put(e.getKey(), toStore(e.getValue()));
            Rec r = new Rec(o.className, newId());
            r.f.putAll(vals);
            if (o instanceof AVUser) r.password = ((AVUser) o).password;
            table(o.className).put(r.id, r);
            o.objectId = r.id;
            o.createdAt = new Date(r.createdAt.getTime());
            o.dirty.clear();
            o.adds.clear();
            return r;
        }
    }

    /** Writes the fields an object changed (put) and the values it appended (add). */
    static void update(AVObject o) throws AVException {
        synchronized (LOCK) {
            Rec r = table(o.className).get(o.objectId);
            if (r == null) throw new AVException(101, "Object not found.");
            for (String k : o.dirty) {
                Object v = toStore(o.fields.get(k));
                if (v == null) r.f.remove(k); else r.f.put(k, v);
            }
            for (Map.Entry<String, List<Object>> e : o.adds.entrySet()) {
                Object cur = r.f.get(e.getKey());
                List<Object> l = cur instanceof List ? new ArrayList<>((List<?>) cur) : new ArrayList<>();
                for (Object v : e.getValue()) l.add(toStore(v));
                r.f.put(e.getKey(), l);
            }
            r.updatedAt = new Date();
            o.dirty.clear();
            o.adds.clear();
        }
    }

    static Object toStore(Object v) throws AVException {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            if (o.objectId == null) o.save();
            return new Ptr(o.className, o.objectId);
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (f.url == null) f.save();
            return f.copy();
        }
        if (v instanceof AVGeoPoint) return ((AVGeoPoint) v).copy();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) l.add(toStore(x));
            return l;
        }
        return v;
    }

    /** A fresh copy of a stored object, its pointers resolved to objects with their fields. */
    static AVObject live(Rec r, Set<String> path) {
        AVObject o = make(r.cls);
        o.objectId = r.id;
        o.createdAt = new Date(r.createdAt.getTime());
        Set<String> p = new HashSet<>(path);
        p.add(r.id);
        for (Map.Entry<String, Object> e : r.f.entrySet()) o.fields.put(e.getKey(), toLive(e.getValue(), p));
        return o;
    }

    static Object toLive(Object v, Set<String> path) {
        if (v instanceof Ptr) {
            Ptr p = (Ptr) v;
            Rec r = table(p.cls).get(p.id);
            if (r == null || path.contains(p.id)) {
                AVObject o = make(p.cls);
                o.objectId = p.id;
                return o;
            }
            return live(r, path);
        }
        if (v instanceof AVFile) return ((AVFile) v).copy();
        if (v instanceof AVGeoPoint) return ((AVGeoPoint) v).copy();
        if (v instanceof Date) return new Date(((Date) v).getTime());
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(toLive(x, path));
            return l;
        }
        return v;
    }

    static List<Rec> matches(String cls, Predicate<Rec> cond) {
        synchronized (LOCK) {
            List<Rec> out = new ArrayList<>();
            for (Rec r : classes.getOrDefault(cls, Collections.emptyMap()).values()) if (cond.test(r)) out.add(r);
            return out;
        }
    }

    static List<AVObject> select(String cls, Predicate<Rec> cond) {
        synchronized (LOCK) {
            List<AVObject> out = new ArrayList<>();
            // The result objects come from live, which resolves pointers to full objects on every
            // query; the SDK returns pointers without their fields unless the query includes them.
            for (Rec r : matches(cls, cond)) out.add(live(r, new HashSet<>()));
            return out;
        }
    }

    /** A value to compare with: objects become pointers (taken now), lists are taken element by element. */
    static Object probe(Object v) {
        if (v instanceof AVObject) return new Ptr(((AVObject) v).className, ((AVObject) v).objectId);
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) v) l.add(probe(x));
            return l;
        }
        return v;
    }

    static Object value(Rec r, String key) {
        return "objectId".equals(key) ? r.id : r.f.get(key);
    }

    static boolean eq(Object stored, Object probe) {
        if (stored instanceof List && !(probe instanceof List)) {
            for (Object x : (List<?>) stored) if (eq(x, probe)) return true;
            return false;
        }
        if (probe instanceof Ptr) {
            return stored instanceof Ptr && ((Ptr) probe).id != null && ((Ptr) probe).id.equals(((Ptr) stored).id);
        }
        if (stored instanceof Number && probe instanceof Number) {
            return ((Number) stored).doubleValue() == ((Number) probe).doubleValue();
        }
        return Objects.equals(stored, probe);
    }

    static boolean in(Object stored, List<?> probes) {
        for (Object p : probes) if (eq(stored, p)) return true;
        return false;
    }
}
