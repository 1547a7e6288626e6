/*
 * Immutable pair of search text and a boxed code for AccountManager.findBy.
 */
package agent.accounts;

public class AccountQuery {


    public final Integer code;

    public final String text;

    public AccountQuery(final String text, final Integer code) {
        this.text = text;
        this.code = code;
    }

    
}
