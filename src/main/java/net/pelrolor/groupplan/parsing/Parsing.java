package net.pelrolor.groupplan.parsing;

/**
 * Holds no code: its simple name is the log tag of the group pagers.
 */
public class Parsing {
}
