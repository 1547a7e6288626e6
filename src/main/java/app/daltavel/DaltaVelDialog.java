/*
 * Shows a dialog with detailed cache and traffic statistics for one AcctDomain, which is either a
 * whole account (no domain name set) or a single domain. The entry is carried in the fragment
 * arguments, dependencies are injected in onActivityCreated, and onCreateView builds the
 * statistics text and wires the two buttons. The clear-cache action, offered only for account
 * entries, asks for confirmation, finds the account by URL among all accounts and hands it to the
 * CacheStore. The clear-stats action resets the account counters and deletes the domain's rows
 * from four statistic stores, opening each store and checking it afterwards. Both actions can
 * notify the optional ClearCacheCallback, and both close the dialog when they finish.
 */
package app.daltavel;

import static app.preferences.DataUsageStatsGatherer.formatBytes;
import static app.preferences.StringUtils.formatDuration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import app.entity.StorageService;
import app.client.Index;
import app.client.MessageTable;
import app.client.Repositories;
import app.client.Sync;
import app.client.ResourceStatisticReader;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.ResponseHashStore;
import app.cache.sqlstore.ResourceStatisticDao;
import app.di.AppSubcomponent;
import app.di.DirectoryReaderFactoryImpl;
import app.cache.resources.LayoutRes;
import app.res.StringRes;
import app.cache.resources.ViewIds;
import app.preferences.StringUtils;

import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The lint suppression is needed because the class has a constructor with arguments; only the
 * no-argument constructor is used when the framework recreates the fragment, and then domain comes
 * back from the arguments while listener stays null.
 */
@SuppressLint("ValidFragment")
public class DaltaVelDialog extends DialogFragment {

    /**
     * Supplies the statistic stores that the clear-stats handler opens and deletes from; it is set
     * only once injection has run.
     */
    @Inject
    public Repositories dataSourceProvider;
    
    /**
     * Gives access to the account manager, which both click handlers search by URL and which
     * receives the reset account.
     */
    @Inject
    public StorageService objectManager;

    /**
     * Receives the account that the clear-cache confirmation finds.
     */
    @Inject
    public CacheStore accountService;

    /**
     * Entry being shown; onCreateView reads it from the arguments, so it is null until that method
     * runs.
     */
    public AcctDomain domain;
    /**
     * Prints at most two fraction digits and drops trailing zeros, so 33 prints as "33" and 12.5
     * prints as "12.5".
     */
    public static DecimalFormat trimmedDecimalFormat = new DecimalFormat( "###.##" );
    /**
     * Prints whole numbers with thousands separators, for example 1234567 as "1,234,567".
     */
    public static DecimalFormat groupedIntegerFormat = new DecimalFormat( "###,###,###,###" );
    /**
     * Always prints two fraction digits, so an average of 1.5 seconds shows as "1.50".
     */
    public static DecimalFormat twoDecimalFormat = new DecimalFormat( "0.00" );
    /**
     * Prints one fraction digit with grouping, for example 20 as "20.0". These formats are shared
     * static instances, and every use shown is inside onCreateView.
     */
    public static DecimalFormat groupedOneDecimalFormat = new DecimalFormat( "#,##0.0" );

    /**
     * Shared logger for both click handlers; debug messages are built only when debug logging is
     * enabled, or are cheap concatenations.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DaltaVelDialog.class.getName());

    /**
     * Injection happens here, after onCreateView has run. This is fine because the injected fields
     * are read only inside click handlers, which fire later.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Looks up the application's registered context and casts its component to
        // AppSubcomponent, which supplies the injector for this dialog.
        AppSubcomponent appComponent = (AppSubcomponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(getActivity().getApplicationContext()).getComponent();
        appComponent.injectDaltaVelDialog(this);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The view is always built from domain, which the two-argument constructor keeps in the
        // arguments, so a recreated instance finds it there too.
        domain = (AcctDomain) getArguments().getSerializable( "ACCTDOMAIN" );
        // The title is fixed text, not a string resource, so it is not localised.
        getDialog().setTitle( "Detailed Stats" );
        
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View v = inflater.inflate( LayoutRes.debug_details_dialog, container, false );
        
        // an entry without a domain stands for a whole account
        boolean urlOnly = domain.getDomain() == null;
        
        // The clear-stats button is hidden for every entry, so its handler below only runs if the
        // button is made visible again.
        Button clearStatsBtn = (Button)v.findViewById( ViewIds.clear_stats_button );
        clearStatsBtn.setVisibility( View.GONE );
        // Stays visible only for account entries; the domain branch further down hides it.
        Button clearCacheBtn = (Button)v.findViewById( ViewIds.clear_cache_button );

        clearCacheBtn.setOnClickListener( new View.OnClickListener()
            {
                // Asks for confirmation first; the lookup and the clear run only from the positive
                // button.
                public void onClick( View v )
                {
                    /*
                     * Alert dialog to confirm, then clear
                     */
                    new  AlertDialog.Builder( getActivity() )
                        .setMessage("Are you sure you want to delete the cache for " + (StringUtils.isEmpty(domain.getDomain()) ? domain.getUrl() : domain.getDomain()) + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                            { 
                                public void onClick(DialogInterface dialog, int whichButton) 
                                { 
                                    // Header for a list of accounts that may not be purged; a
                                    // refused account is appended below.
                                    StringBuilder unPurgeable = new StringBuilder( "You do not have permission to purge these sites:" );
                                    // find the account whose url matches this entry
                                    Account acctFound = null;
                                    try
                                    {
                                        // There is no break, so if several accounts share the URL,
                                        // the last one in getAll() order wins. Any failure here is
                                        // logged and leaves acctFound null, which skips all the
                                        // work below.
                                        for(Account acct: objectManager.getAccountManager().getAll()) {
                                            // An entry with a null URL can never match, so nothing
                                            // is cleared for it.
                                            if ((domain.getUrl() != null) && domain.getUrl().equals(acct.getUrl()) ) {
                                            	acctFound = acct;
                                            }
                                        }
                                    }
                                    catch( ObjectManagerException ome )
                                    {
                                        logger.error( "Getting all accounts", ome );
                                    }
                                    catch( Throwable t )
                                    {
                                        logger.error( "Getting all accounts", t );
                                    }
                                    if ( acctFound != null ) {
                                        // clear the cache only if the user may purge it
                                        if ( acctFound.isUserCanPurgeCache() )
                                        {
                                            if ( logger.isDebugEnabled() )
                                            {
                                                logger.debug( "Clearing account: " + acctFound );
                                            }
                                            // A new DirectoryReaderFactoryImpl is created for each
                                            // call, and the account is passed with the flag true.
                                            accountService.setAccountEnabled(
                                            		acctFound, true, new DirectoryReaderFactoryImpl());
                                            // The listener is null when the framework has
                                            // recreated the dialog, so the callback is skipped
                                            // then.
                                            if ( listener != null )
                                            {
                                                listener.onClearCache();
                                            }

                                        }
                                        else
                                        {
                                            unPurgeable.append( "\n  " ).append( acctFound.toString() );
                                        }

                                    	// Runs for any found account, whether or not it may be
                                    	// purged, wrapped in a one-element array.
                                    	final Account[] accountsToEnable = new Account[] { acctFound };
                                        accountService.enableAccounts(accountsToEnable, true);
                                    }
                                    
                                    // Closes the dialog in every case, including when no account
                                    // matched, so the user gets no separate message for that.
                                    dismiss();

                                    logger.debug( "User cleared cache for domain: " + (StringUtils.isEmpty( domain.getDomain() ) ? domain.getUrl() : domain.getDomain()) );
                                } 
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() { 
                                public void onClick(DialogInterface dialog, int whichButton) { 
                                    logger.debug( "User declined to clear cache for domain: " + (StringUtils.isEmpty(domain.getDomain()) ? domain.getUrl() : domain.getDomain()) );
                                } 
                            }).show();
                 }
            } );
        
        // Clears stored statistics; account-level counters are reset first, then rows are deleted
        // from each store in turn.
        clearStatsBtn.setOnClickListener( new View.OnClickListener()
            { 
                @Override
                public void onClick( View v )
                {
                    // an account entry: reset the counters stored in the account
                    if ( domain.getDomain() == null )
                    {
                        Account acctFound = null;
                        try
                        {
                            // Same URL search as the clear-cache handler: the last match wins, and
                            // a failure leaves acctFound null.
                            for ( Account acct : objectManager.getAccountManager().getAll() )
                            {
                                if ( (domain.getUrl() != null) && domain.getUrl().equals(acct.getUrl()) )
                                {
                                    acctFound = acct;
                                }
                            }
                        }
                        catch( ObjectManagerException ome )
                        {
                            logger.error( "Getting all accounts", ome );
                        }
                        catch( Throwable t )
                        {
                            logger.error( "Getting all accounts", t );
                        }
                        if ( acctFound != null )
                        {
                            // Both counter sets are reset in memory; they are persisted only by
                            // the updateObject call below.
                            acctFound.getStats().resetCounters();
                            acctFound.getStatsSync().resetCounters();
                            try
                            {
                                objectManager.getAccountManager().updateObject( acctFound );
                            }
                            catch( NotFoundException e )
                            {
                                // If the account no longer exists, the handler stops here and
                                // skips the store deletions and the listener.
                                logger.error( "Reseting stats for Account: " + acctFound.getDisplayName(), e );
                                // skip others
                                dismiss();
                                return;
                            }
                            catch( ObjectManagerException e )
                            {
                                // Any other store error only prints a stack trace and carries on
                                // to the store deletions.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Set only after openDatabase returns, so checkDatabase is never called for a
                    // store whose open failed.
                    boolean opened = false;
                    // Each store is cast to BaseDao to open and check it, and to its concrete DAO
                    // type to delete. This depends on the provider returning those
                    // implementations; a different type would throw ClassCastException.
                    Index dailyDomainStatsSource = dataSourceProvider.getDailyDomainStatistics();
                    try
                    {
                        ((BaseDao)dailyDomainStatsSource).openDatabase();
                        opened = true;

                        ((DomainStatisticDao)dailyDomainStatsSource).deleteByDomain( domain.getDomain() );
                    }
                    catch( SQLException e )
                    {
                        logger.error( "Reseting stats for DailyDomainCachedBytesDataSource", e );
                    }
                    // This block sits outside any finally, so an unchecked exception thrown by
                    // deleteByDomain skips the check for this store.
                    if ( opened )
                    {
                        ((BaseDao)dailyDomainStatsSource).checkDatabase();
                    }

                    opened = false;
                    MessageTable domainStatsSource = dataSourceProvider.getDomainStatistics();
                    try
                    {
                        ((BaseDao)domainStatsSource).openDatabase();
                        opened = true;

                        // For an account entry this is null, so the null domain name is passed
                        // through to the delete.
                        String domainName = domain.getDomain();
                        ((DomainTotalStatisticDao)domainStatsSource).deleteDailyStatistics( domainName );
                    }
                    catch( SQLException e )
                    {
                        logger.error( "Reseting stats for DomainStatisticDataSource", e );
                    }
                    finally
                    {
                        if ( opened )
                        {
                            ((BaseDao)domainStatsSource).checkDatabase();
                        }
                    }
                    
                    opened = false;
                    // This block and the next follow the same open, delete and finally-check
                    // pattern as the store above.
                    ResourceStatisticReader resourceStatsSource = dataSourceProvider.getResourceStatistics();                        
                    try
                    {
                        ((BaseDao)resourceStatsSource).openDatabase();
                        opened = true;
                        ((ResourceStatisticDao)resourceStatsSource).deleteByDomain( domain.getDomain() );
                    }
                    catch( SQLException e )
                    {
                        logger.error( "Reseting stats for TrackedResourceDataSource", e );
                    }
                    finally
                    {
                        if ( opened )
                        {
                            ((BaseDao)resourceStatsSource).checkDatabase();
                        }
                    }
                    
                    opened = false;
                    Sync requestStatsSource = dataSourceProvider.getResponseHashes();                        
                    try
                    {
                        ((BaseDao)requestStatsSource).openDatabase();
                        opened = true;
                        ((ResponseHashStore)requestStatsSource).deleteRequestsForDomain( domain.getDomain() );
                    }
                    catch( SQLException e )
                    {
                        logger.error( "Reseting stats for ResponseHashDataSource", e );
                    }
                    finally
                    {
                        if ( opened )
                        {
                            ((BaseDao)requestStatsSource).checkDatabase();
                        }
                    }

                    // The listener hears about the stats reset only when every step above
                    // completed without returning early.
                    if ( listener != null )
                    {
                        listener.onClearCache();
                    }
                    
                    dismiss();
            } });
        
        StringBuilder sb = new StringBuilder();
        // Account entries show URL-level byte, request, cache and speed figures; domain entries
        // show in/out and SSL figures instead.
        if ( urlOnly )
        {
            sb.append( domain.getUrl() );
            // share of the bytes served from cache, rounded to a whole percent
            long cachedPercent = (domain.getBytesCache() > 0L && domain.getBytes() > 0L) ? (long)(domain.getBytesCache() * 100.0 / domain.getBytes() + 0.5) : 0L;
            sb.append( "\n\nbytes: " );
            sb.append( formatBytes( domain.getBytes(), true ) );
            sb.append( " total " );
            sb.append( formatBytes( domain.getBytesCache(), true ) );
            sb.append( " from-cache (" );
            sb.append( trimmedDecimalFormat.format( cachedPercent ) );
            sb.append( "%)\n" );
            sb.append( "requests: " );
            sb.append( groupedIntegerFormat.format( domain.getObjects() ) );
            sb.append( " total " );
            sb.append( groupedIntegerFormat.format( domain.getRequestsFromCache() ) );
            sb.append( " from-cache\n" );
            sb.append( "cache: " );
            sb.append( groupedIntegerFormat.format( domain.getFiles() ) );
            sb.append( " files  " );
            sb.append( formatBytes( domain.getAcctDirectorySize(), true ) );
            sb.append( "\n" );
            sb.append( "repeat responses: " );
            sb.append( groupedIntegerFormat.format( domain.getRepeatResponseTotalCount() ) );
            sb.append( " count  " );
            sb.append( formatBytes( domain.getRepeatResponseTotalBytes(), true ) );
            sb.append( "\n\n" );
            // average seconds per request
            double avgSecs = domain.getObjects() > 0L ? (double)domain.getObjectsMillis() / domain.getObjects() / 1000.0 : 0.0;
            sb.append( getString( StringRes.stats_speed_avg_objects ) );
            sb.append( " " );
            sb.append( twoDecimalFormat.format( avgSecs ) );
            sb.append( " secs\n" );
            sb.append( getString( StringRes.stats_speed_net_thruput ) );
            sb.append( " " );
            // bytes per second of the data fetched from the network
            double netSpeed;
            if ( domain.getObjectsMillisNetwork() > 0L )
            {
                // Only bytes not served from cache count as network traffic; for example
                // (3,000,000 - 1,000,000) bytes over 2000 ms gives 1,000,000 bytes per second.
                netSpeed = (domain.getBytes() - domain.getBytesCache()) / (domain.getObjectsMillisNetwork() / 1000.0);
            }
            else
            {
                netSpeed = 0.0;
            }
            // Above 1,048,576 bytes per second the value is shown in Mbits: 2,097,152 × 10 / 1024
            // / 1024 = 20.0. Below that it is shown in Kbits: 51,200 × 10 / 1024 = 500.0.
            if ( netSpeed > 1024.0 * 1024.0 )
            {
                sb.append( groupedOneDecimalFormat.format( netSpeed * 10.0 / 1024.0 / 1024.0 ) + " Mbits/sec\n" );
            }
            else
            {
                sb.append( groupedOneDecimalFormat.format( netSpeed * 10.0 / 1024.0 ) + " Kbits/sec\n" );
            }
            sb.append( getString( StringRes.stats_speed_total_thruput ) );
            sb.append( " " );
            // bytes per second over all requests
            double totalSpeed;
            // Uses all bytes, cached ones included, over the total request time, so cache hits
            // raise this figure above the network speed.
            if ( domain.getObjectsMillis() > 0L )
            {
                totalSpeed = domain.getBytes() / (domain.getObjectsMillis() / 1000.0);
            }
            else
            {
                totalSpeed = 0.0;
            }
            if ( totalSpeed > 1024.0 * 1024.0 )
            {
                sb.append( groupedOneDecimalFormat.format( 10.0 * totalSpeed / 1024.0 / 1024.0 ) + " Mbits/sec \n" );
            }
            else
            {
                sb.append( groupedOneDecimalFormat.format( 10.0 * totalSpeed / 1024.0 ) + " Kbits/sec \n" );
            }
            sb.append( getString( StringRes.stats_speed_thruput_increase ) );
            sb.append( " " );
            // The ratio of total speed to network speed: for example 200,000 / 50,000 prints
            // "4.0X". When there is no network speed, the line is left blank to avoid dividing by
            // zero.
            if ( netSpeed > 0.0 )
            {
                sb.append( groupedOneDecimalFormat.format( totalSpeed / netSpeed ) + "X \n" );
            }
            else
            {
                sb.append( " \n" );
            }
        }
        else
        {
            sb.append( domain.getDomain() );
            // A domain entry cannot be cleared on its own; only account entries keep the
            // clear-cache button.
            clearCacheBtn.setVisibility( View.GONE );
            sb.append( "\n\ntotal bytes: " );
            sb.append( formatBytes( domain.getBytesOutTotal(), true ) );
            sb.append( " out " );
            sb.append( formatBytes( domain.getBytesInTotal(), true ) );
            sb.append( " in\n" );
            sb.append( "ssl bytes: " );
            sb.append( formatBytes( domain.getBytesNonSSL(), true ) );
            sb.append( " http " );
            sb.append( formatBytes( domain.getBytesSSL(), true ) );
            sb.append( " https\n" );
            sb.append( "bytes from cache: " );
            sb.append( formatBytes( domain.getBytesOutFromCache(), true ) );
            sb.append( " out " );
            sb.append( formatBytes( domain.getBytesInFromCache(), true ) );
            sb.append( " in\n" );
            sb.append( "requests: " );
            sb.append( domain.getRequests() );
            sb.append( " total ");
            sb.append( domain.getRequestsFromCache() );
            sb.append( " from-cache\n" );
            sb.append( "cacheable: " );
            sb.append( domain.getRequestsCachable());
            sb.append( " requests " );
            sb.append( formatBytes( domain.getBytesInCachable(), true ) );
            sb.append( "\n" );
            // Repeat-cacheable bytes are shown only for top domains, and tracked bytes only when
            // they are positive.
            if ( domain.isTopDomain() )
            {
                sb.append( "repeat cacheable bytes: " );
                sb.append( formatBytes( domain.getRepeatCacheableBytes(), true ) );
                sb.append( " repeat " );
                if ( domain.getTrackedResourceBytes() > 0 )
                {
                    sb.append( formatBytes( domain.getTrackedResourceBytes(), true ) );
                    sb.append( " tracked" );
                }
                sb.append( "\n" );
            }
            // The chunk line appears only when some network bytes were chunk-processed.
            if ( domain.getBytesInFromNetworkChunkedProcessed() > 0 )
            {
                sb.append( "processed chunks: " );
                sb.append( domain.getResponsesChunkedProcessed() );
                sb.append( " responses ");
                sb.append( formatBytes( domain.getBytesInFromNetworkChunkedProcessed(), true ) );
                sb.append( "\n" );
            }
            sb.append( "Connections: ");
            sb.append( domain.getOpenConnectionCount() );
            sb.append( " count " );
            sb.append( formatDuration( domain.getOpenConnectionDuration() ) );
            sb.append( "\n" );

        }
        // Fills the single text view of the layout with the built report.
        TextView text = (TextView)v.findViewById( ViewIds.textView );
        
        text.setText( sb.toString() );
        
        return v;
    }

    /**
     * Optional callback; it is set only by the two-argument constructor, so it is null after the
     * framework recreates the fragment.
     */
    public ClearCacheCallback listener;
    /**
     * The framework needs this constructor to recreate the fragment; the domain then comes from the
     * arguments it restores.
     */
    public DaltaVelDialog()
    {
        
    }
    
    /**
     * Puts the entry in the arguments Bundle under the same key onCreateView reads, so the
     * framework saves and restores it. The listener is kept only in the field.
     */
    public DaltaVelDialog( AcctDomain acctDomain, ClearCacheCallback listener )
    {
        Bundle args = new Bundle();
        args.putSerializable( "ACCTDOMAIN", acctDomain );
        setArguments( args );
        this.listener = listener;
    }
    /**
     * Called after a clear-cache or clear-stats action succeeds, so the caller can refresh what it
     * shows.
     */
    public interface ClearCacheCallback
    {
        public void onClearCache();
    }
}
