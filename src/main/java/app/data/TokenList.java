package app.data;

import activitysupport.ItemList;
import activitysupport.Token;

import java.util.Vector;

/**
 * The tokens of a parsed expression, in postfix order.
 */
public class TokenList implements ItemList {
    public final Vector items = new Vector();

    public void add(Token token) {
        items.add(token);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Vector getItems() {
        return items;
    }

    /**
     * A copy that evaluation may consume without emptying this list.
     */
    @Override
    public ItemList snapshot() {
        TokenList copy = new TokenList();
        copy.items.addAll(items);
        return copy;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
