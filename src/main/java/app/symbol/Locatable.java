/*
 * Exposes the Symbol marking an object's location, which may be null.
 */
package app.symbol;

import org.jetbrains.annotations.Nullable;

public interface Locatable {

    @Nullable
    Symbol getLocation();
}
