// Stand-in for kotlinx.coroutines.internal.Symbol (kotlinx-coroutines-core), which is internal to
// that library and so cannot be used from the app's Kotlin: a named marker object compared by
// identity.
package kotlinx.coroutines.internal;

public final class Symbol {
    public final String symbol;

    public Symbol(String symbol) {
        this.symbol = symbol;
    }
}
