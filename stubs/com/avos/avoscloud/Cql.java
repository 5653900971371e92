// Stand-in for LeanCloud's Android SDK: an in-process object store. Not the real SDK.
// The CQL subset the app sends, over one class at a time:
//   update C set k=V, ... where COND  |  delete from C where COND  |  select [include k,]* from C [where COND]
//   COND: TERM and TERM ...;  TERM: k = V  |  k in (V, ...)  |  k in (select ...)
//   V: ?  |  'literal'  |  number  |  pointer('C','id')
// Anything else is refused with an AVException.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Cql {
    private interface Exec {
        AVCloudQueryResult run() throws AVException;
    }

    private static final class Sel {
        final String cls;
        final Predicate<Store.Rec> cond;

        Sel(String cls, Predicate<Store.Rec> cond) { this.cls = cls; this.cond = cond; }
    }

    private final List<String> toks = new ArrayList<>();
    private final Object[] params;
    private int pos, param;

    private Cql(String cql, Object[] params) throws AVException {
        this.params = params == null ? new Object[0] : params;
        tokenize(cql == null ? "" : cql);
    }

    static AVCloudQueryResult run(String cql, Object[] params) throws AVException {
        Cql c = new Cql(cql, params);
        Exec exec = c.statement();
        if (c.pos != c.toks.size()) throw c.bad();
        if (c.param != c.params.length) throw new AVException(300, "CQL parameters do not match the placeholders.");
        synchronized (Store.LOCK) {
            return exec.run();
        }
    }

    private void tokenize(String s) throws AVException {
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '\'') {
                StringBuilder b = new StringBuilder("'");
                for (i++; ; ) {
                    if (i >= s.length()) throw new AVException(300, "CQL syntax error: unclosed string.");
                    char d = s.charAt(i++);
                    if (d != '\'') b.append(d);
                    else if (i < s.length() && s.charAt(i) == '\'') b.append(s.charAt(i++));
                    else break;
                }
                toks.add(b.toString());
            } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
                toks.add(s.substring(i, j));
                i = j;
            } else if ("(),=*?".indexOf(ch) >= 0) {
                toks.add(String.valueOf(ch));
                i++;
            } else {
                throw new AVException(300, "CQL syntax error near '" + ch + "'.");
            }
        }
    }

    private AVException bad() {
        return new AVException(300, pos < toks.size()
                ? "CQL syntax error near '" + toks.get(pos) + "'." : "CQL syntax error: unexpected end.");
    }

    private boolean accept(String word) {
        if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws AVException {
        if (!accept(word)) throw bad();
    }

    private String name() throws AVException {
        if (pos >= toks.size() || !toks.get(pos).matches("[A-Za-z_][A-Za-z0-9_]*")) throw bad();
        return toks.get(pos++);
    }

    private Exec statement() throws AVException {
        if (accept("update")) {
            final String cls = name();
            expect("set");
            final Map<String, Object> set = new LinkedHashMap<>();
            do {
                String k = name();
                expect("=");
                set.put(k, value());
            } while (accept(","));
            expect("where");
            final Predicate<Store.Rec> cond = cond();
            return () -> {
                for (Store.Rec r : Store.matches(cls, cond)) {
                    for (Map.Entry<String, Object> e : set.entrySet()) r.f.put(e.getKey(), Store.toStore(e.getValue()));
                    r.updatedAt = new java.util.Date();
                }
                return new AVCloudQueryResult(new ArrayList<>());
            };
        }
        if (accept("delete")) {
            expect("from");
            final String cls = name();
            expect("where");
            final Predicate<Store.Rec> cond = cond();
            return () -> {
                for (Store.Rec r : Store.matches(cls, cond)) Store.table(cls).remove(r.id);
                return new AVCloudQueryResult(new ArrayList<>());
            };
        }
        final Sel sel = select();
        return () -> new AVCloudQueryResult(Store.select(sel.cls, sel.cond));
    }

    private Sel select() throws AVException {
        expect("select");
        boolean all = false;
        do {
            if (accept("*")) all = true;
            else if (accept("include")) name();
            else throw bad();
        } while (accept(","));
        // A select must name * here, and include keys are read but change nothing; LeanCloud's CQL
        // also accepts a list of field names.
        if (!all) throw bad();
        expect("from");
        String cls = name();
        Predicate<Store.Rec> cond = accept("where") ? cond() : r -> true;
        return new Sel(cls, cond);
    }

    private Predicate<Store.Rec> cond() throws AVException {
        Predicate<Store.Rec> c = term();
        while (accept("and")) c = c.and(term());
        return c;
    }

    private Predicate<Store.Rec> term() throws AVException {
        final String key = name();
        if (accept("=")) {
            final Object v = value();
            return r -> Store.eq(Store.value(r, key), v);
        }
        expect("in");
        expect("(");
        if (pos < toks.size() && toks.get(pos).equalsIgnoreCase("select")) {
            final Sel sel = select();
            expect(")");
            return r -> {
                List<Object> ptrs = new ArrayList<>();
                for (Store.Rec s : Store.matches(sel.cls, sel.cond)) ptrs.add(new Store.Ptr(s.cls, s.id));
                return Store.in(Store.value(r, key), ptrs);
            };
        }
        final List<Object> vals = new ArrayList<>();
        do vals.add(value()); while (accept(","));
        expect(")");
        return r -> Store.in(Store.value(r, key), vals);
    }

    private Object value() throws AVException {
        if (pos >= toks.size()) throw bad();
        String t = toks.get(pos);
        if (t.equals("?")) {
            pos++;
            if (param >= params.length) throw new AVException(300, "CQL parameters do not match the placeholders.");
            return Store.probe(params[param++]);
        }
        if (t.startsWith("'")) {
            pos++;
            return t.substring(1);
        }
        if (t.matches("\\d{1,18}")) {
            pos++;
            long n = Long.parseLong(t);
            return n <= Integer.MAX_VALUE ? (Object) (int) n : (Object) n;
        }
        if (t.matches("\\d+\\.\\d+")) {
            pos++;
            return Double.valueOf(t);
        }
        if (accept("pointer")) {
            expect("(");
            Object cls = value();
            expect(",");
            Object id = value();
            expect(")");
            if (!(cls instanceof String) || !(id instanceof String)) throw bad();
            return new Store.Ptr((String) cls, (String) id);
        }
        throw bad();
    }
}
