package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SessionRequestBuilder builds presence message packets to be sent to the presence service.
 * This Singleton class keeps one slot per community.
 */
public final class SessionRequestBuilder
{
    private boolean[] slotActive = null;

    //pending coockie på modtagelsen af LR
    private String[] pendingCookies = null;

    //session coockie som ligges i LR
    private String[] sessionCookies = null;

    /**
     * Slot of the message being built; each build method sets it first, because beginMessage reads
     * the pending cookie for this slot.
     */
    private int currentSlot;
    /**
     * Message sequence number, kept in 0..999 and shared by all slots.
     */
    private int sequence = 0;
    private static SessionRequestBuilder instance = null;

    private int slotCount;

    private SessionRequestBuilder()
    {
        slotCount = Config.getCommunityCount();

        // A count below 1 is replaced by 1, so slot 0 always exists.
        if( slotCount < 1 )
        {
            DebugLog.logEvent( "Problem with Builder() init function, no communities defined?", 16 );
            slotCount = 1;
        }

        slotActive = new boolean[slotCount];
        pendingCookies = new String[slotCount];
        sessionCookies = new String[slotCount];
    }

    /**
     * Lazy creation without locking, so two threads calling this first could each build an
     * instance.
     */
    public static SessionRequestBuilder getInstance()
    {
        if( instance == null )
        {
            instance = new SessionRequestBuilder();
        }

        return instance;
    }

    /**
     * Sets the pending coockie of a slot.
     * @param slot The slot that this coocie related to.
     * @param cookie The pending coocie
     */
    public final void setPendingCookie( int slot, String cookie )
    {
        pendingCookies[slot] = cookie;
    }

    /**
     * Returns the session coockie for this slot
     * @param slot The slot in question
     * @return sessionCoockie, or null if the slot is not active
     */
    public final String getCookie( int slot )
    {
        String cookie = null;

        /* Is the slot active? */
        if( slotActive[slot] )
        {
            cookie = sessionCookies[slot];
            DebugLog.logEvent( "cookie=" + ( cookie != null ? "***" : "null" ), 1 );
        }

        return cookie;
    }

    /**
     * Starts a message with its type and a sequence number, and the pending cookie as SI if asked for.
     */
    private StringBuffer beginMessage( String messageType, boolean si )
    {
        // Wraps after 999, so the numbers run 0..999 and then repeat; for example the 1001st
        // message is numbered 0 again.
        if( sequence == 1000 )
        {
            sequence = 0;
        }

        // Header is "WV" + version + type + sequence with no separators, e.g. type "KA" and
        // sequence 7 give "WV<version>KA7".
        StringBuffer message = new StringBuffer( 16 ).append( "WV" + WvTemplates.version ).append( messageType ).append( sequence++ );

        if( si )
        {
            // A null pending cookie writes a bare " SI" with no "=" and no value.
            appendStringParam( message, "SI", pendingCookies[currentSlot] );
        }

        return message;
    }

    private static void appendTag( StringBuffer message, String tag )
    {
        message.append( " " ).append( tag ).append( "=" );
    }

    private void appendStringParam( StringBuffer message, String tag, String value )
    {
        message.append( " " ).append( tag );

        // A null value leaves only the tag; an empty string gives "tag=" with nothing after it.
        if( value != null )
        {
            message.append( "=" ).append( escapeValue( value, false ) );
        }
    }

    private void appendBoolParam( StringBuffer message, String name, boolean value )
    {
        appendTag( message, name );
        message.append( value ? "T" : "F" );
    }

    private void appendArrayParam( StringBuffer message, String name, String[] values )
    {
        appendTag( message, name );

        // Null or empty arrays write only "name=", so the tag is always present.
        if( values == null || values.length == 0 )
        {
            return;
        }

        // A single element is written without parentheses, e.g. {"a"} gives "a" and {"a","b"}
        // gives "(a,b)".
        if( values.length == 1 )
        {
            message.append( escapeValue( values[0], true ) );

            return;
        }

        message.append( '(' ).append( escapeValue( values[0], true ) );

        for( int i = 1; i < values.length; i++ )
        {
            message.append( ',' ).append( escapeValue( values[i], true ) );
        }

        message.append( ')' );
    }

    private void appendTableParam( StringBuffer message, String name, Hashtable values )
    {
        appendTag( message, name );
        appendTable( message, values, false, true );
    }

    private static String escapeValue( String value, boolean array )
    {
        if( value == null || value.length() == 0 )
        {
            return "";
        }

        // In array context a value starting with "(" is taken as already formatted and passed
        // through unescaped.
        if( value.charAt( 0 ) == '(' && array )
        {
            return value;
        }

        // if value contains characters that should be quoted, quote it
        String toBeQuoted = " \",()=&";
        int len = toBeQuoted.length();
        boolean quoted = false;

        for( int i = 0; i < len; i++ )
        {
            if( value.indexOf( toBeQuoted.charAt( i ) ) > -1 )
            {
                quoted = true;

                break;
            }
        }

        if( quoted )
        {
            // duplicate quotes in value
            if( value.indexOf( '\"' ) > -1 )
            {
                // Each embedded quote is doubled, e.g. a"b becomes "a""b" after the outer quotes
                // are added.
                int pos = 0;

                while( pos < value.length() )
                {
                    if( ( pos = value.indexOf( '\"', pos ) ) == -1 )
                    {
                        break;
                    }

                    value = new StringBuffer().append( value.substring( 0, pos ) ).append( '\"' ).append( value.substring( pos ) )
                            .toString();

                    // skip new quotes, so we don't duplicate them the next iteration
                    pos += 2;
                }
            }

            value = new StringBuffer().append( "\"" ).append( value ).append( "\"" ).toString();
        }

        return value;
    }

    private void appendTable( StringBuffer message, Hashtable values, boolean sc, boolean reversed )
    {
        if( values == null || values.size() == 0 )
        {
            return;
        }

        message.append( '(' );

        // Hashtable order is unspecified, so the pair order in the output can vary between runs.
        Enumeration e = values.keys();
        boolean first = true;

        while( e.hasMoreElements() )
        {
            if( first )
            {
                first = false;
            }
            else
            {
                message.append( ',' );
            }

            String key = (String)e.nextElement();
            String value = escapeValue( (String)values.get( key ), true );

            // A "CE" value is wrapped as (RV,value) before it goes in the pair.
            if( key.equals( "CE" ) )
            {
                value = new StringBuffer().append( "(RV," ).append( value ).append( ")" ).toString();
            }

            // With reversed set, each pair is written value first and key second.
            message.append( '(' ).append( reversed ? value : key.trim() );

            // With sc, each pair gets a T/F flag; for key "OS" with value "I" the flag is F and
            // the value is left blank, e.g. "(OS,F,)".
            if( key.equals( "OS" ) && value.equals( "I" ) )
            {
                message.append( sc ? ",F," : "," );
                value = "";
            }
            else
            {
                message.append( sc ? ",T," : "," );
            }

            message.append( reversed ? key.trim() : value ).append( ')' );
        }

        message.append( ')' );
    }

    /**
     * Builds a login request, or keeps the given session cookie as pending.
     *
     * @param slot The slot to log in on
     * @param accountId The presence account id
     * @param clientId Client id
     * @param password Password or token
     * @param isToken Whether the password is sent as a token
     * @param trackRedirect Whether to append the TR extension
     * @param keepSessionCoockie Session cookie to keep, if any
     * @param force Build the request even if a session cookie is given
     *
     * @return The login request, or null if the session cookie was kept
     */
    public final StringBuffer buildLoginRequest( int slot, String accountId, String clientId,
                                                    String password, boolean isToken, boolean trackRedirect,
                                                    String keepSessionCoockie, boolean force )
    {
        currentSlot = slot;
        // The slot is marked active before the cookie check, so even a kept session makes
        // getCookie answer for it.
        slotActive[currentSlot] = true;

        // A non-empty kept cookie, without force, skips the login request: it becomes the pending
        // cookie and null is returned.
        if( keepSessionCoockie != null && keepSessionCoockie.length() > 0 && !force )
        {
            // keep the existing session: the cookie becomes the pending one
            pendingCookies[currentSlot] = keepSessionCoockie;

            return null;
        }

        StringBuffer message = beginMessage( "LR", false );
        // An empty or null account sends "UI=" with no URN; otherwise it is prefixed "wv:".
        String userURN = "";

        if( accountId == null || accountId.length() == 0 )
        {
            userURN = "";
        }
        else
        {
            userURN = new StringBuffer().append( "wv:" ).append( accountId ).toString();    // wv prefix
        }

        appendStringParam( message, "UI", userURN ); // <uri> ( note: may be empty string)

        // Client ID
        String clientIDFromConfig = Config.getStringProperty( "ClientId", "" );

        // A configured ClientId takes priority over the clientId argument.
        if( clientIDFromConfig.equals( "" ) )
        {
            appendStringParam( message, "CI", new StringBuffer().append( "WV://VENDOR/" ).append( clientId ).toString() );
        }
        else
        {
            appendStringParam( message, "CI", clientIDFromConfig );
        }

        // Password / Token
        if( isToken )
        {
            // The token is written raw into the extension block, unescaped.
            message.append( " EB=((http://www.vendor.example, ((LT," ).append( password ).append( "))))" );
        }
        else
        {
            appendStringParam( message, "PW", password );
        }

        /* Session cookie:
         * <accountId>#<clientId>#<time in miliseconds>
         */
        String coockie = new StringBuffer().append( accountId ).append( "#" ).append( clientId ).append( "#" )
                .append( System.currentTimeMillis() ).toString();

        appendStringParam( message, "SC", coockie );

        // Stored as the session cookie but not made pending; later SI fields use the pending
        // cookie, which is set separately.
        setSessionCookie( slot, coockie );

        if( trackRedirect )
        {
            message.append( " EB=((\"http://www.vendor.example\", ((TR,T))))" );
        }

        return message;
    }

    private void setSessionCookie( int slot, String cookie )
    {
        DebugLog.logEvent( new StringBuffer().append( "setSessionCoockie(" ).append( slot ).append( ")" ).toString(),
                           16 );
        sessionCookies[slot] = cookie;
    }

    /**
     * Only this method and buildLogoutIfPending are synchronized; the other builders also write
     * currentSlot and sequence without locking.
     */
    public final synchronized StringBuffer buildStartIdleMode( int slot )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "OR", true );

        message.append( " EB=((\"http://www.vendor.example\", (MD,SP)))" );

        return message;
    }

    public final synchronized StringBuffer buildLogoutIfPending( int slot, boolean idleMode )
    {
        currentSlot = slot;

        StringBuffer message = null;

        // Builds an OR only when the slot has a non-empty pending cookie, else returns null.
        if( pendingCookies[currentSlot] != null && pendingCookies[currentSlot].length() > 0 )
        {
            message = beginMessage( "OR", true );

            if( idleMode )
            {
                message.append( " EB=((\"http://www.vendor.example\", (MD,SP)))" );
            }

            // clear the pending cookie so that this OR is built only once
            pendingCookies[currentSlot] = null;
        }

        return message;
    }

    /**
     * @param slot The slot to build the keep alive message for
     * @param timeout The timeout
     *
     * @return The keep alive message
     */
    public final StringBuffer buildKeepAlive( int slot, int timeout )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "KA", true );
        String tag = "TL";
        appendTag( message, tag );
        message.append( timeout );

        return message;
    }

    /**
     * Build Client Capability Request.
     *
     * @param slot The slot to build the client capability request for.
     * @param capabilities client capabilities
     */
    public final StringBuffer buildClientCapabilityRequest( int slot, Hashtable capabilities )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "CP", true );
        appendTag( message, "CA" );
        appendTable( message, capabilities, false, false );

        return message;
    }

    public final StringBuffer buildSubscribePresence( int slot, String[] ids, String[] users, String[] attributes, boolean isAtomic )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "SB", true );

        if( users != null )
        {
            appendArrayParam( message, "CL", users );
        }

        appendArrayParam( message, "PS", attributes );

        appendBoolParam( message, "AS", true );
        return message;
    }

    public final StringBuffer buildSendMessage( int slot, String sender, boolean user, String content, String[] recipients, String[] userKeys, String[] products, Hashtable conversationProperties )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "SM", true );

        appendStringParam( message, "SE", sender );
        appendBoolParam( message, "DE", false ); // <bool>

        appendArrayParam( message, "RE", recipients );  // <uri list> || <account> [MAX 100]

        appendArrayParam( message, "RI", null );  // <list of strings>

        appendArrayParam( message, "RG", null );    // <list of strings>

        appendTableParam( message, "RM", null );  // <list of value pairs>

        appendStringParam( message, "MC", content ); // <string>

        return message;
    }

    public final StringBuffer buildGetPresence( int slot, String[] accounts, String[] categories, String[] attributes )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "GP", true );

        if( accounts != null )
        {
            appendArrayParam( message, "UI", accounts );
        }

        if( categories != null )
        {
            appendArrayParam( message, "CL", categories );
        }

        appendArrayParam( message, "PS", attributes );

        return message;
    }

    /**
     * @param slot
     * @return The poll message, or null if the slot has no pending cookie
     */
    public final StringBuffer buildPoll( int slot )
    {
        currentSlot = slot;

        // Only a null pending cookie is rejected; an empty one still builds a poll.
        if( pendingCookies[currentSlot] == null )
        {
            return null;
        }

        StringBuffer message = beginMessage( "PO", true );

        return message;
    }

    /**
     * Build getList request.
     * @param slot
     * @return message
     */
    public final StringBuffer buildGetList( int slot )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "GL", true );

        return message;
    }

    /**
     * Build service request with arrays
     * @param slot
     * @param services
     * @param isAccepted
     * @return message
     */
    public final StringBuffer buildServiceRequest( int slot, String[] services, boolean isAccepted )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "SQ", true );

        appendArrayParam( message, "RF", services );
        appendBoolParam( message, "AR", isAccepted );

        return message;
    }

    public final StringBuffer buildUpdatePresence( int slot, Hashtable values )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "UP", true );
        appendTag( message, "UV" );
        appendTable( message, values, true, false );

        return message;
    }

    /**
     * Build a SyncVectors request of a vector based on the hashtable containing the vectors to send.
     * @param slot The slot to sync on
     * @param vectors A hashtable containing all vectors to send
     * @return SyncVectors as string
     */
    public final StringBuffer buildSyncVectors( int slot, Hashtable vectors )
    {
        currentSlot = slot;
        StringBuffer message = beginMessage( "YS", true );

        String tag = "SV";
        appendTag( message, tag );

        Hashtable vectorTable = vectors;
        // Each vector becomes "(e1,e2,...)" and the list is wrapped, e.g. one vector [1,2] gives
        // "SV=((1,2))".
        message.append( "(" );

        for( Enumeration elements = vectorTable.elements() ; elements
                .hasMoreElements() ; )
        {
            try
            {
                Vector vector = (Vector)elements.nextElement();
                message.append( "(" );

                for( int i = 0; i < vector.size(); i++ )
                {
                    message.append( vector.elementAt( i ).toString() + "," );
                }

                // Removes the trailing comma; for an empty vector this removes the "(" just
                // written instead.
                message.deleteCharAt( message.length() - 1 );
                message.append( ")," );

            }
            catch( Exception e )
            {
            }
        }

        // With no vectors this deletes the opening "(" and leaves "SV=)".
        message.deleteCharAt( message.length() - 1 );
        message.append( ")" );

        return message;
    }

    public final StringBuffer buildListManage( int slot, String contactList, boolean replaceAccount )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "LM", true );
        appendStringParam( message, "CL", contactList );
        appendBoolParam( message, "RL", true );

        return message;
    }

    public final StringBuffer buildListManageAdd( int slot, String contactList, Hashtable nicknames )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "LM", true );

        appendStringParam( message, "CL", contactList );
        appendTableParam( message, "AN", nicknames );
        appendBoolParam( message, "RL", true );

        return message;
    }

    public final StringBuffer buildListManageRemove( int slot, String contactList, Hashtable nicknames )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "LM", true );

        appendStringParam( message, "CL", contactList );
        appendTableParam( message, "RN", nicknames );
        appendBoolParam( message, "RL", true );

        return message;
    }

    /**
     * Build get blocked list message
     * @param slot Slot for community (aggregator ID)
     * @return The StringBuffer containing message to send
     */
    public final StringBuffer buildGetBlockedList( int slot )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "GB", true );
        return message;
    }

    public final StringBuffer buildBlockContact( int slot, String user )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "BE", true );

        appendStringParam( message, "BL", user );
        appendStringParam( message, "BU", "T" );

        return message;
    }

    public final StringBuffer buildUnblockContact( int slot, String user )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "BE", true );

        appendStringParam( message, "UU", user );
        appendStringParam( message, "BU", "T" );

        return message;
    }

    /**
     *
     * @param slot Slot for community (aggregator ID)
     * @param accountId Presence account ID
     * @param attributes Array of presence attributes
     * @param isAccepted Is the authorization accepted
     * @return The StringBuffer containing message to send
     */
    public final StringBuffer buildContactAuthorization( int slot, String accountId, String[] attributes,
                                                    boolean isAccepted )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "RP", true );

        appendStringParam( message, "UI", accountId );
        appendArrayParam( message, "PS", attributes );
        appendBoolParam( message, "AC", isAccepted );

        return message;
    }

    /**
     *
     * @param slot Slot for community (aggregator ID)
     * @param uri
     * @param categories sent as CL if not null
     * @param attributes sent as PS
     * @param value
     * @return The StringBuffer containing message to send
     */
    public final StringBuffer buildCreateAttributeList( int slot, String[] uri, String[] categories, String[] attributes, boolean value )
    {
        currentSlot = slot;

        StringBuffer message = beginMessage( "CA", true );


        if( categories != null )
        {
            appendArrayParam( message, "CL", categories );
        }

        appendArrayParam( message, "PS", attributes );

        appendBoolParam( message, "DL", false );

        return message;
    }

    public final StringBuffer wrapRawMessage( int slot, String message )
    {
        this.currentSlot = slot;

        return new StringBuffer( message );
    }

    public final StringBuffer buildXmlPresenceRequest( int slot, String message )
    {
        this.currentSlot = slot;

        StringBuffer packet = new StringBuffer();

        packet.append( WvTemplates.sessionTemplate[0] );
        // A null pending cookie is written as the text "null".
        packet.append( pendingCookies[currentSlot] );
        packet.append( WvTemplates.sessionTemplate[1] );

        // The timestamp is prefixed with the fixed digits "5000".
        String dateString = new StringBuffer().append( "5000" ).append( System.currentTimeMillis() ).toString();
		packet.append( dateString );
        packet.append( WvTemplates.sessionTemplate[2] );
        packet.append( WvTemplates.presenceTemplate[0] );
        packet.append( message ); // message
        packet.append( WvTemplates.presenceTemplate[1] );
        packet.append( WvTemplates.sessionTemplate[3] );

        return packet;
    }
}
