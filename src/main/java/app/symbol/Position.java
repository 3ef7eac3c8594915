package app.symbol;

/**
 * Where a symbol is declared.
 */
public final class Position {
}
