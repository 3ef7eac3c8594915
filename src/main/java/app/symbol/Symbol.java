/*
 * A named element with a position, both declared never null.
 */
package app.symbol;

import org.jetbrains.annotations.NotNull;

public interface Symbol {
    @NotNull
    Position getPosition();

    @NotNull
    String getName();
}
