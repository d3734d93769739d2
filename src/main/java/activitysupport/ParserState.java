/*
 * States a parser moves through for selectors, comments, an opening brace, and rule keys and
 * values.
 */
package activitysupport;

public enum ParserState {
    ExpectingSelector,
    ExpectingCommentOpenComplete,
    GettingComment,
    ExpectingCommentClose,
    GettingSelector,
    ExpectingOpenBrace,
    ExpectingRuleKey,
    GettingRuleKey,
    ExpectingRuleValue,
    GettingRuleValue;
    
    /**
     * Returns a new array of all ten states in declaration order, the same order as values(), so
     * callers may change it freely.
     */
    public static ParserState[] getAll()
    {
        return new ParserState[] {
                ExpectingSelector,
                ExpectingCommentOpenComplete,
                GettingComment,
                ExpectingCommentClose,
                GettingSelector,
                ExpectingOpenBrace,
                ExpectingRuleKey,
                GettingRuleKey,
                ExpectingRuleValue,
                GettingRuleValue
        };
    }
}
