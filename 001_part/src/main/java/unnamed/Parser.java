package unnamed;

/**
 * The page parser: it reads a fetched page into the layout of a ScriptContext.
 */
public final class Parser {
}
