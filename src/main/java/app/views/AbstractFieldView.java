package app.views;

/**
 * Empty base type; it declares no members.
 */
public abstract class AbstractFieldView {
}
