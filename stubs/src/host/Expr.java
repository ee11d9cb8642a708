/*
 * Splits the text into string, number, identifier and operator tokens, then parses them by
 * recursive descent with precedence running or, and, not, comparison, additive, multiplicative,
 * unary, primary, building the SQL text as it goes. Each public entry point parses one expression
 * and then calls end, so any leftover token throws IllegalArgumentException. Identifiers that are
 * not keywords pass through the names function in lower case, while a name followed by a
 * parenthesis becomes an upper-cased function call. split tracks only quotes and parentheses, so a
 * doubled quote inside a literal toggles twice and leaves the quoted state as it was.
 */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in internal: translates the platform's expression syntax into H2 SQL (it is not evaluated in Java).
 * A field name, dotted too, becomes what the resolver gives; 1L is a long; x = null is x IS NULL; each operand
 * of + and - counts null as 0; a / b is null when b is 0.
 */
public final class Expr {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "is", "null", "in", "like", "between",
            "case", "when", "then", "else", "end", "true", "false", "as", "asc", "desc");
    private final List<String[]> toks = new ArrayList<>();
    private final Function<String, String> names;
    private int pos;

    private Expr(String text, Function<String, String> names) {
        this.names = names;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            String kind;
            if (c == '\'') {
                while (j < n && (text.charAt(j) != '\'' || (j + 1 < n && text.charAt(j + 1) == '\''))) {
                    j += text.charAt(j) == '\'' ? 2 : 1;
                }
                j++;
                kind = "s";
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && "LlDdFf".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                kind = "n";
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                    j++;
                }
                kind = "i";
            } else {
                if (j < n && Set.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(text.substring(i, j + 1))) {
                    j++;
                }
                kind = "o";
            }
            toks.add(new String[]{kind, text.substring(i, Math.min(j, n))});
            i = j;
        }
    }

    /** The SQL of an expression. */
    public static String sql(String text, Function<String, String> names) {
        Expr e = new Expr(text, names);
        String sql = e.expr();
        e.end(text);
        return sql;
    }

    /** A select item "expr [[as] alias]": {sql, alias}; without alias a field keeps its (lower-case) name. */
    public static String[] item(String text, Function<String, String> names) {
        Expr e = new Expr(text, names);
        String sql = e.expr();
        String alias = text.trim().toLowerCase();
        if (e.pos < e.toks.size()) {
            e.accept("as");
            alias = e.next()[1].toLowerCase();
        } else if (e.toks.size() == 1 && "i".equals(e.toks.get(0)[0])) {
            alias = e.toks.get(0)[1].toLowerCase();
        }
        e.end(text);
        return new String[]{sql, alias};
    }

    /** An order item "expr [asc|desc]". */
    public static String order(String text, Function<String, String> names) {
        Expr e = new Expr(text, names);
        String sql = e.expr();
        if (e.kw("asc") || e.kw("desc")) {
            sql += " " + e.next()[1].toUpperCase();
        }
        e.end(text);
        return sql;
    }

    /** Splits a list on its top-level commas. */
    public static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }

    private void end(String text) {
        if (pos < toks.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
    }

    private String[] next() {
        if (pos >= toks.size()) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        return toks.get(pos++);
    }

    private boolean kw(String k) {
        return pos < toks.size() && "i".equals(toks.get(pos)[0]) && toks.get(pos)[1].equalsIgnoreCase(k);
    }

    private boolean op(String... ops) {
        if (pos < toks.size() && "o".equals(toks.get(pos)[0])) {
            for (String o : ops) {
                if (o.equals(toks.get(pos)[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean accept(String k) {
        boolean found = kw(k) || op(k);
        pos += found ? 1 : 0;
        return found;
    }

    private void expect(String k) {
        if (!accept(k)) {
            throw new IllegalArgumentException("expected " + k + " at token " + pos);
        }
    }

    private String expr() {
        String s = and();
        while (accept("or") || accept("||")) {
            s += " OR " + and();
        }
        return s;
    }

    private String and() {
        String s = not();
        while (accept("and") || accept("&&")) {
            s += " AND " + not();
        }
        return s;
    }

    private String not() {
        return accept("not") || accept("!") ? "NOT " + not() : cmp();
    }

    private String cmp() {
        String l = add();
        if (op("=", "==", "!=", "<>", "<", "<=", ">", ">=")) {
            String o = next()[1];
            o = "==".equals(o) ? "=" : "!=".equals(o) ? "<>" : o;
            if (accept("null")) {
                return l + ("=".equals(o) ? " IS NULL" : "<>".equals(o) ? " IS NOT NULL" : " " + o + " NULL");
            }
            return l + " " + o + " " + add();
        }
        if (accept("is")) {
            boolean neg = accept("not");
            expect("null");
            return l + (neg ? " IS NOT NULL" : " IS NULL");
        }
        String neg = accept("not") ? " NOT" : "";
        if (accept("in")) {
            expect("(");
            List<String> items = new ArrayList<>();
            do {
                items.add(expr());
            } while (accept(","));
            expect(")");
            return l + neg + " IN (" + String.join(", ", items) + ")";
        }
        if (accept("like")) {
            return l + neg + " LIKE " + add();
        }
        if (accept("between")) {
            String a = add();
            expect("and");
            return l + neg + " BETWEEN " + a + " AND " + add();
        }
        return l;
    }

    private String add() {
        String first = mul();
        if (!op("+", "-")) {
            return first;
        }
        StringBuilder sb = new StringBuilder("(COALESCE(").append(first).append(", 0)");
        while (op("+", "-")) {
            sb.append(' ').append(next()[1]).append(" COALESCE(").append(mul()).append(", 0)");
        }
        return sb.append(')').toString();
    }

    private String mul() {
        String s = unary();
        while (op("*", "/", "%")) {
            String o = next()[1];
            String r = unary();
            s = "/".equals(o) ? s + " / NULLIF(" + r + ", 0)" : s + " " + o + " " + r;
        }
        return s;
    }

    private String unary() {
        if (accept("-")) {
            return "-" + unary();
        }
        return primary();
    }

    private String primary() {
        String[] t = next();
        String text = t[1];
        switch (t[0]) {
            case "s":
                return text;
            case "n":
                return "LlDdFf".indexOf(text.charAt(text.length() - 1)) < 0 ? text
                        : "CAST(" + text.substring(0, text.length() - 1) + (text.endsWith("L") || text.endsWith("l") ? " AS BIGINT)" : " AS DOUBLE)");
            case "o":
                if ("(".equals(text)) {
                    String s = expr();
                    expect(")");
                    return "(" + s + ")";
                }
                break;
            default:
                String lower = text.toLowerCase();
                if (Set.of("null", "true", "false").contains(lower)) {
                    return lower.toUpperCase();
                }
                if ("case".equals(lower)) {
                    StringBuilder sb = new StringBuilder("CASE");
                    if (!kw("when")) {
                        sb.append(' ').append(expr());
                    }
                    while (accept("when")) {
                        sb.append(" WHEN ").append(expr());
                        expect("then");
                        sb.append(" THEN ").append(expr());
                    }
                    if (accept("else")) {
                        sb.append(" ELSE ").append(expr());
                    }
                    expect("end");
                    return sb.append(" END").toString();
                }
                if (op("(")) {
                    next();
                    List<String> args = new ArrayList<>();
                    String distinct = accept("distinct") ? "DISTINCT " : "";
                    if (!accept(")")) {
                        do {
                            args.add(op("*") ? next()[1] : expr());
                        } while (accept(","));
                        expect(")");
                    }
                    return lower.toUpperCase() + "(" + distinct + String.join(", ", args) + ")";
                }
                if (!KEYWORDS.contains(lower)) {
                    return names.apply(lower);
                }
        }
        throw new IllegalArgumentException("unexpected '" + text + "' in expression");
    }
}
