/*
 * Distinguishes symbols for packages from symbols for classifiers.
 */
package app.symbol;

public enum SymbolKind {

    PACKAGE,

    CLASSIFIER,
}
