/*
 * Turns ASL source text into a list of definition terms plus an optional final expression. The
 * constructor tokenizes the whole text at once into a list that ends with an END token. The parse
 * methods then walk that list through the cursor pos by recursive descent. Each grammar level
 * calls the next tighter one, so precedence follows call depth. Every token carries its line and
 * column, so each term and each error reports where it starts. Parsing stops at the first problem
 * by throwing CompilerException.
 */
package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.terms.Apply;
import com.qualara.ae.asl.compiler.terms.BinaryOp;
import com.qualara.ae.asl.compiler.terms.Conditional;
import com.qualara.ae.asl.compiler.terms.FieldAccess;
import com.qualara.ae.asl.compiler.terms.Lambda;
import com.qualara.ae.asl.compiler.terms.Literal;
import com.qualara.ae.asl.compiler.terms.Name;
import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.terms.Tuple;
import com.qualara.ae.asl.compiler.terms.UnaryOp;
import com.qualara.ae.asl.compiler.terms.ValueDecl;
import com.qualara.ae.asl.compiler.types.AnyType;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.CharType;
import com.qualara.ae.asl.compiler.types.CodeType;
import com.qualara.ae.asl.compiler.types.DateType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.TimeType;
import com.qualara.ae.asl.compiler.types.TimestampType;
import com.qualara.ae.asl.compiler.types.TupleType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.exception.CompilerException;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads ASL program text into terms. The grammar, loosest binding first:
 *
 * <pre>
 * program    := { "val" name "=" expr ";" } [ expr ]      (the final expression only for the Interpreter)
 * expr       := "fn" param "->" expr | "if" expr "then" expr "else" expr | or
 * param      := name | "(" name [ ":" type ] ")"
 * or         := and { "or" and }
 * and        := not { "and" not }
 * not        := "not" not | comparison
 * comparison := sum [ ("==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=") sum ]
 * sum        := product { ("+" | "-") product }
 * product    := unary { ("*" | "/" | "%") unary }
 * unary      := "-" unary | postfix
 * postfix    := primary { "(" expr { "," expr } ")" | "." name }
 * primary    := int | real | 'text' | "text" | "true" | "false" | ("date" | "time" | "timestamp" | "char") 'text'
 *             | name | "(" expr { "," expr } ")" | "fn" ... | "if" ...
 * type       := ( "int" | "real" | "number" | "string" | "char" | "bool" | "date" | "time" | "timestamp"
 *             | "code" | "any" | "{" [ name ":" type { "," name ":" type } ] "}" | "(" type { "," type } ")" )
 *               [ "=>" type ]
 * </pre>
 *
 * Names are letters, digits and _ (not starting with a digit), or any text between backquotes
 * (`unit price`); after "." keywords are names too (r.date). Comments run from # or // to the end
 * of the line.
 */
public class Parser {

    /**
     * A parsed program: its definitions in order and its final expression (or null).
     */
    public static class Program {
        /**
         * The definitions in source order, as parsed.
         */
        private final List<ValueDecl> definitions;
        private final Term result;

        Program(List<ValueDecl> definitions, Term result) {
            this.definitions = definitions;
            this.result = result;
        }

        public List<ValueDecl> getDefinitions() {
            return definitions;
        }

        public Term getResult() {
            return result;
        }
    }

    /**
     * Words in KEYWORDS become KEYWORD tokens and cannot be bound as names. Field-name and type
     * positions still accept them (expectFieldName, typeAtom, and the "." branch of postfix).
     */
    private enum Kind {
        NAME, KEYWORD, INT, REAL, TEXT, SYMBOL, END
    }

    private static class Token {
        final Kind kind;
        final String text;
        /**
         * For INT and REAL the value is the parsed Long or Double, and for TEXT it is the
         * unescaped content. It is null otherwise, and also null for the INT token holding the
         * magnitude of Long.MIN_VALUE, which only unary() accepts.
         */
        final Object value;
        final int line;
        final int column;

        Token(Kind kind, String text, Object value, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.line = line;
            this.column = column;
        }

        /**
         * Gives the token as error messages show it. TEXT tokens quote their value because their
         * text field is empty.
         */
        String describe() {
            if (kind == Kind.END)
                return "the end of the program";
            if (kind == Kind.TEXT)
                return "'" + value + "'";
            return "\"" + text + "\"";
        }
    }

    /**
     * date, time, timestamp and char are keywords because they start typed literals. typeAtom
     * still takes them as type names, since it accepts KEYWORD tokens. int, real, string and the
     * like are plain names.
     */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("val", "fn", "if", "then", "else",
            "and", "or", "not", "true", "false", "date", "time", "timestamp", "char"));

    /**
     * Order matters: tokenize takes the first candidate that matches, so each two-character symbol
     * comes before its one-character prefix. For example, "a<=b" yields "<=" rather than "<"
     * followed by "=", and "->" wins over "-".
     */
    private static final String[] SYMBOLS = { "==", "!=", "<=", ">=", "->", "=>", "(", ")", "{", "}", ",", ";", ":",
            ".", "+", "-", "*", "/", "%", "<", ">", "=" };

    private static final Map<String, Type> TYPE_NAMES = new HashMap<String, Type>();
    static {
        TYPE_NAMES.put("int", IntType.get());
        TYPE_NAMES.put("real", RealType.get());
        TYPE_NAMES.put("number", NumberType.get());
        TYPE_NAMES.put("string", StringType.get());
        TYPE_NAMES.put("char", CharType.get());
        TYPE_NAMES.put("bool", BoolType.get());
        TYPE_NAMES.put("date", DateType.get());
        TYPE_NAMES.put("time", TimeType.get());
        TYPE_NAMES.put("timestamp", TimestampType.get());
        TYPE_NAMES.put("code", CodeType.get());
        TYPE_NAMES.put("any", AnyType.get());
    }

    private static final Map<String, BinaryOp.Operator> COMPARISONS = new HashMap<String, BinaryOp.Operator>();
    static {
        COMPARISONS.put("==", BinaryOp.Operator.EQ);
        COMPARISONS.put("!=", BinaryOp.Operator.NE);
        COMPARISONS.put("<", BinaryOp.Operator.LT);
        COMPARISONS.put("<=", BinaryOp.Operator.LE);
        COMPARISONS.put(">", BinaryOp.Operator.GT);
        COMPARISONS.put(">=", BinaryOp.Operator.GE);
    }

    private final List<Token> tokens;
    /**
     * Index of the next token. It stays within the list because next() never moves past END, and
     * acceptSymbol only advances over a SYMBOL.
     */
    private int pos = 0;

    /**
     * @throws CompilerException when the text has a character or literal ASL does not know
     */
    public Parser(String text) {
        // A null text is read as an empty program, which is just the END token.
        this.tokens = tokenize(text == null ? "" : text);
    }

    /**
     * @param allowResult whether the program may end with an expression (else definitions only)
     * @throws CompilerException at the first syntax error
     */
    public Program parseProgram(boolean allowResult) {
        List<ValueDecl> definitions = new ArrayList<ValueDecl>();
        Term result = null;
        // Leading semicolons are skipped.
        while (acceptSymbol(";")) {
            // empty statements
        }
        while (peek().kind != Kind.END) {
            if (isKeyword(peek(), "val")) {
                definitions.add(definition());
                // The ";" after a definition may be left out only at the end, so "val a = 1" alone
                // is accepted but two definitions need a ";" between them.
                if (peek().kind != Kind.END)
                    expectSymbol(";");
                while (acceptSymbol(";")) {
                    // empty statements
                }
            } else if (allowResult) {
                // Only an optional ";" and then the end may follow, so the final expression must
                // come last and there can be only one.
                result = expression();
                acceptSymbol(";");
                if (peek().kind != Kind.END)
                    throw syntax(peek(), "the end of the program");
            } else {
                Token t = peek();
                // When results are not allowed, anything but "val" here is reported as a missing
                // definition.
                throw new CompilerException(AslCompilerMessages.EXPECTED_DEFINITION, t.line, t.column, t.describe());
            }
        }
        return new Program(definitions, result);
    }

    private ValueDecl definition() {
        // start is the "val" token, and its position becomes the definition's.
        Token start = next();
        String name = expectName();
        expectSymbol("=");
        return new ValueDecl(start.line, start.column, name, expression());
    }

    /**
     * fn and if take full expressions as bodies, so they reach as far right as possible. For
     * example, "if c then 1 else 2 + 3" gets "2 + 3" as its else branch.
     */
    private Term expression() {
        Token t = peek();
        if (isKeyword(t, "fn"))
            return lambda();
        if (isKeyword(t, "if")) {
            next();
            Term condition = expression();
            expectKeyword("then");
            Term whenTrue = expression();
            expectKeyword("else");
            return new Conditional(t.line, t.column, condition, whenTrue, expression());
        }
        return or();
    }

    private Term lambda() {
        Token start = next();
        String parameter;
        Type declared = null;
        // Only the parenthesised form can carry a type; the bare form leaves declared null.
        if (acceptSymbol("(")) {
            parameter = expectName();
            if (acceptSymbol(":"))
                declared = type();
            expectSymbol(")");
        } else {
            parameter = expectName();
        }
        expectSymbol("->");
        return new Lambda(start.line, start.column, parameter, declared, expression());
    }

    private Term or() {
        Term left = and();
        // Left-associative: "a or b or c" builds OR(OR(a, b), c).
        while (isKeyword(peek(), "or")) {
            Token op = next();
            left = new BinaryOp(op.line, op.column, BinaryOp.Operator.OR, left, and());
        }
        return left;
    }

    private Term and() {
        Term left = not();
        while (isKeyword(peek(), "and")) {
            Token op = next();
            left = new BinaryOp(op.line, op.column, BinaryOp.Operator.AND, left, not());
        }
        return left;
    }

    private Term not() {
        // Right-recursive, so "not not x" nests. not binds looser than comparison, so "not a == b"
        // is NOT(a == b).
        if (isKeyword(peek(), "not")) {
            Token op = next();
            return new UnaryOp(op.line, op.column, UnaryOp.Operator.NOT, not());
        }
        return comparison();
    }

    private Term comparison() {
        Term left = sum();
        Token t = peek();
        // There is no loop here, so at most one comparison is taken. In "a < b < c" the second "<"
        // is left unconsumed, and the caller rejects it as a syntax error.
        if (t.kind == Kind.SYMBOL && COMPARISONS.containsKey(t.text)) {
            next();
            return new BinaryOp(t.line, t.column, COMPARISONS.get(t.text), left, sum());
        }
        return left;
    }

    private Term sum() {
        Term left = product();
        // Left-associative: "5 - 2 - 1" builds (5 - 2) - 1.
        while (isSymbol(peek(), "+") || isSymbol(peek(), "-")) {
            Token op = next();
            left = new BinaryOp(op.line, op.column, op.text.equals("+") ? BinaryOp.Operator.ADD
                    : BinaryOp.Operator.SUBTRACT, left, product());
        }
        return left;
    }

    private Term product() {
        Term left = unary();
        while (isSymbol(peek(), "*") || isSymbol(peek(), "/") || isSymbol(peek(), "%")) {
            Token op = next();
            BinaryOp.Operator o = op.text.equals("*") ? BinaryOp.Operator.MULTIPLY
                    : op.text.equals("/") ? BinaryOp.Operator.DIVIDE : BinaryOp.Operator.MODULO;
            left = new BinaryOp(op.line, op.column, o, left, unary());
        }
        return left;
    }

    private Term unary() {
        if (isSymbol(peek(), "-")) {
            Token op = next();
            // An INT token with a null value is the magnitude 9223372036854775808, which fits a
            // long only when negated. Right after "-" it becomes the literal Long.MIN_VALUE;
            // anywhere else, primary() rejects it.
            if (peek().kind == Kind.INT && peek().value == null) {
                next();
                return new Literal(op.line, op.column, Long.valueOf(Long.MIN_VALUE), IntType.get());
            }
            // The recursion makes "-" bind tighter than * and / but looser than calls, so "-f(x)"
            // negates the call. An int literal operand is folded: "-5" becomes the literal -5, and
            // "--5" folds twice back to 5. Long.MIN_VALUE is excluded because negating it
            // overflows to itself.
            Term operand = unary();
            // A negative number literal stays a literal.
            if (operand instanceof Literal && ((Literal) operand).getValue() instanceof Long
                    && ((Long) ((Literal) operand).getValue()).longValue() != Long.MIN_VALUE)
                return new Literal(op.line, op.column, Long.valueOf(-((Long) ((Literal) operand).getValue())),
                        IntType.get());
            // Real literals are folded the same way, so "-2.5" stays a literal.
            if (operand instanceof Literal && ((Literal) operand).getValue() instanceof Double)
                return new Literal(op.line, op.column, Double.valueOf(-((Double) ((Literal) operand).getValue())),
                        RealType.get());
            // Anything else is negated at run time.
            return new UnaryOp(op.line, op.column, UnaryOp.Operator.NEGATE, operand);
        }
        return postfix();
    }

    private Term postfix() {
        Term term = primary();
        while (true) {
            Token t = peek();
            // Calls and field accesses chain left to right: "f(x).a(y)" is
            // Apply(FieldAccess(Apply(f, x), a), y). t is read before accepting, so the Apply is
            // placed at the "(".
            if (acceptSymbol("(")) {
                term = new Apply(t.line, t.column, term, arguments(t));
            } else if (acceptSymbol(".")) {
                // Any NAME or KEYWORD is taken after ".", which is how r.date works.
                Token field = next();
                if (field.kind != Kind.NAME && field.kind != Kind.KEYWORD)
                    throw syntax(field, "a field name");
                term = new FieldAccess(field.line, field.column, term, field.text);
            } else {
                return term;
            }
        }
    }

    /**
     * The expressions up to ")": one, or a tuple of several.
     */
    private Term arguments(Token open) {
        // At least one expression is required, so "f()" fails when expression() meets ")".
        List<Term> members = new ArrayList<Term>();
        members.add(expression());
        while (acceptSymbol(","))
            members.add(expression());
        expectSymbol(")");
        // One expression in parentheses is just grouping, not a one-member tuple. Several become a
        // Tuple placed at the "(", which is how several arguments reach a one-argument function.
        return members.size() == 1 ? members.get(0)
                : new Tuple(open.line, open.column, members.toArray(new Term[members.size()]));
    }

    private Term primary() {
        Token t = next();
        switch (t.kind) {
            case INT:
                // Reached for the magnitude of Long.MIN_VALUE written without a preceding "-".
                if (t.value == null)
                    throw new CompilerException(AslCompilerMessages.BAD_LITERAL, t.line, t.column, t.text, "int");
                return new Literal(t.line, t.column, t.value, IntType.get());
            case REAL:
                return new Literal(t.line, t.column, t.value, RealType.get());
            case TEXT:
                return new Literal(t.line, t.column, t.value, StringType.get());
            case NAME:
                return new Name(t.line, t.column, t.text);
            case SYMBOL:
                // A "(" here is grouping or a tuple, read the same way as call arguments.
                if (t.text.equals("("))
                    return arguments(t);
                break;
            case KEYWORD:
                if (t.text.equals("true") || t.text.equals("false"))
                    return new Literal(t.line, t.column, Boolean.valueOf(t.text), BoolType.get());
                if (t.text.equals("fn") || t.text.equals("if")) {
                    // Steps back onto the keyword so expression() sees fn or if. This happens when
                    // they follow an operator, as in "x + if c then 1 else 2".
                    pos--;
                    return expression();
                }
                if (t.text.equals("date") || t.text.equals("time") || t.text.equals("timestamp")
                        || t.text.equals("char"))
                    return typedLiteral(t);
                break;
            default:
                break;
        }
        throw syntax(t, "an expression");
    }

    /**
     * Date and time text is parsed with the java.time ISO formats after trimming. For timestamp,
     * each remaining space is replaced by 'T', so a space between date and time is also accepted.
     * A parse failure is reported at the quoted text.
     */
    private Literal typedLiteral(Token kind) {
        Token text = next();
        if (text.kind != Kind.TEXT)
            throw syntax(text, "a quoted " + kind.text);
        String s = (String) text.value;
        try {
            if (kind.text.equals("date"))
                return new Literal(kind.line, kind.column, LocalDate.parse(s.trim()), DateType.get());
            if (kind.text.equals("time"))
                return new Literal(kind.line, kind.column, LocalTime.parse(s.trim()), TimeType.get());
            if (kind.text.equals("timestamp"))
                return new Literal(kind.line, kind.column, LocalDateTime.parse(s.trim().replace(' ', 'T')),
                        TimestampType.get());
        } catch (DateTimeParseException e) {
            throw new CompilerException(AslCompilerMessages.BAD_LITERAL, text.line, text.column, s, kind.text);
        }
        // Only char reaches this point, and its text must be exactly one UTF-16 unit. The value is
        // kept as a String.
        if (s.length() != 1)
            throw new CompilerException(AslCompilerMessages.BAD_LITERAL, text.line, text.column, s, kind.text);
        return new Literal(kind.line, kind.column, s, CharType.get());
    }

    /**
     * "=>" is right-associative, so "int => int => bool" is int => (int => bool). typeAtom binds
     * tighter, so "(int, int) => bool" takes a tuple.
     */
    private Type type() {
        Type t = typeAtom();
        if (acceptSymbol("=>"))
            return new FunctionType(t, type());
        return t;
    }

    private Type typeAtom() {
        Token t = next();
        if (isSymbol(t, "{")) {
            List<RecordType.FieldType> fields = new ArrayList<RecordType.FieldType>();
            // "{}" gives a record type with no fields.
            if (!acceptSymbol("}")) {
                do {
                    String name = expectFieldName();
                    expectSymbol(":");
                    fields.add(new RecordType.FieldType(name, type()));
                } while (acceptSymbol(","));
                expectSymbol("}");
            }
            return new RecordType(fields);
        }
        if (isSymbol(t, "(")) {
            List<Type> members = new ArrayList<Type>();
            do {
                members.add(type());
            } while (acceptSymbol(","));
            expectSymbol(")");
            // A single parenthesised type is grouping, as with expressions.
            return members.size() == 1 ? members.get(0) : new TupleType(members.toArray(new Type[members.size()]));
        }
        // Keywords are allowed so the date, time, timestamp and char types work. Any other word
        // not in TYPE_NAMES, such as "val" or "foo", is an unknown type.
        if (t.kind == Kind.NAME || t.kind == Kind.KEYWORD) {
            Type named = TYPE_NAMES.get(t.text);
            if (named != null)
                return named;
            throw new CompilerException(AslCompilerMessages.UNKNOWN_TYPE, t.line, t.column, t.text);
        }
        throw syntax(t, "a type");
    }

    // ---- tokens

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * The cursor stays on END, so repeated reads at the end keep returning END and errors say "the
     * end of the program".
     */
    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != Kind.END)
            pos++;
        return t;
    }

    private static boolean isKeyword(Token t, String word) {
        return t.kind == Kind.KEYWORD && t.text.equals(word);
    }

    private static boolean isSymbol(Token t, String symbol) {
        return t.kind == Kind.SYMBOL && t.text.equals(symbol);
    }

    private boolean acceptSymbol(String symbol) {
        if (isSymbol(peek(), symbol)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) {
        if (!acceptSymbol(symbol))
            throw syntax(peek(), "\"" + symbol + "\"");
    }

    private void expectKeyword(String word) {
        if (!isKeyword(peek(), word))
            throw syntax(peek(), "\"" + word + "\"");
        pos++;
    }

    private String expectName() {
        Token t = next();
        // Only NAME qualifies, so a keyword cannot be bound. A backquoted word is always a NAME
        // token, so `if` can be.
        if (t.kind != Kind.NAME)
            throw syntax(t, "a name");
        return t.text;
    }

    private String expectFieldName() {
        Token t = next();
        if (t.kind != Kind.NAME && t.kind != Kind.KEYWORD)
            throw syntax(t, "a field name");
        return t.text;
    }

    private static CompilerException syntax(Token found, String expected) {
        return new CompilerException(AslCompilerMessages.SYNTAX_ERROR, found.line, found.column, expected,
                found.describe());
    }

    /**
     * Columns count from 1 as the offset from the last newline, so a tab counts as one column.
     */
    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<Token>();
        int i = 0;
        int line = 1;
        int lineStart = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int column = i - lineStart + 1;
            // The newline is checked before general whitespace so that line counting sees it. A
            // '\r' is skipped as ordinary whitespace.
            if (c == '\n') {
                i++;
                line++;
                lineStart = i;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#' || (c == '/' && i + 1 < n && s.charAt(i + 1) == '/')) {
                while (i < n && s.charAt(i) != '\n')
                    i++;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
                    i++;
                String word = s.substring(start, i);
                out.add(new Token(KEYWORDS.contains(word) ? Kind.KEYWORD : Kind.NAME, word, null, line, column));
            } else if (c == '`') {
                // A backquoted name has no escapes and cannot span lines. A newline before the
                // closing backquote is reported as unterminated.
                int end = s.indexOf('`', i + 1);
                int newline = s.indexOf('\n', i + 1);
                if (end < 0 || (newline >= 0 && newline < end))
                    throw new CompilerException(AslCompilerMessages.UNTERMINATED_TEXT, line, column);
                out.add(new Token(Kind.NAME, s.substring(i + 1, end), null, line, column));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int start = i;
                boolean real = false;
                while (i < n && Character.isDigit(s.charAt(i)))
                    i++;
                // A fraction needs a digit after the dot. So "1.x" lexes as INT 1, ".", then the
                // name x, which is a field access on a number.
                if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
                    real = true;
                    i++;
                    while (i < n && Character.isDigit(s.charAt(i)))
                        i++;
                }
                // An exponent counts only when digits follow: "1e3" is REAL 1000.0 even without a
                // fraction, while "2e" leaves INT 2 followed by the name e.
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int e = i + 1;
                    if (e < n && (s.charAt(e) == '+' || s.charAt(e) == '-'))
                        e++;
                    if (e < n && Character.isDigit(s.charAt(e))) {
                        real = true;
                        i = e;
                        while (i < n && Character.isDigit(s.charAt(i)))
                            i++;
                    }
                }
                String text = s.substring(start, i);
                try {
                    // Long.valueOf throws NumberFormatException for digits outside the long range,
                    // such as 9223372036854775808.
                    out.add(real ? new Token(Kind.REAL, text, Double.valueOf(text), line, column)
                            : new Token(Kind.INT, text, Long.valueOf(text), line, column));
                } catch (NumberFormatException e) {
                    // The magnitude of the smallest int is only valid after "-"; unary() decides.
                    if (real || !new BigInteger(text).equals(BigInteger.valueOf(Long.MIN_VALUE).negate()))
                        throw new CompilerException(AslCompilerMessages.BAD_LITERAL, line, column, text, "int");
                    // Only that exact magnitude gets this null-valued token; anything larger was
                    // rejected just above.
                    out.add(new Token(Kind.INT, text, null, line, column));
                }
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n || s.charAt(i) == '\n')
                        throw new CompilerException(AslCompilerMessages.UNTERMINATED_TEXT, line, column);
                    char d = s.charAt(i++);
                    if (d == c)
                        break;
                    // A backslash as the very last character is appended as is; the next pass then
                    // finds the end and reports the text as unterminated.
                    if (d == '\\' && i < n) {
                        char e = s.charAt(i++);
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                    } else {
                        sb.append(d);
                    }
                }
                // The text field stays empty; the content lives in value.
                out.add(new Token(Kind.TEXT, "", sb.toString(), line, column));
            } else {
                String symbol = null;
                // The first candidate that matches wins, which relies on the longest-first order
                // of SYMBOLS.
                for (String candidate : SYMBOLS) {
                    if (s.startsWith(candidate, i)) {
                        symbol = candidate;
                        break;
                    }
                }
                if (symbol == null)
                    throw new CompilerException(AslCompilerMessages.BAD_CHARACTER, line, column, String.valueOf(c));
                out.add(new Token(Kind.SYMBOL, symbol, null, line, column));
                i += symbol.length();
            }
        }
        // END is placed one column past the last character of the final line, so errors at the end
        // point just after the text.
        out.add(new Token(Kind.END, "", null, line, n - lineStart + 1));
        return out;
    }
}
