/*
 * Holds one process-wide SugarDatabase and the Context it was built with. init must run before
 * getInstance, which otherwise throws NullPointerException with setup instructions. Every init
 * call replaces the instance and constructs a new database object.
 */
package language.chat.meet.talk.context;

import android.content.Context;

import com.sugar.ContextHolder;
import com.sugar.SugarDatabase;

public class SugarContext {
    // Single instance, so the whole app shares one database instance
    private static SugarContext instance;

    private SugarDatabase database;
    private Context context;

    private SugarContext(Context context) {
        // ContextHolder gets the context before the database is constructed.
        ContextHolder.init(context);
        this.context = context;
        this.database = new SugarDatabase(context);
    }

    public static SugarContext getInstance() {
        if (instance == null) {
            throw new NullPointerException("SugarContext has not been initialized properly. Call " +
                    "SugarContext.init(Context) in your Application.onCreate() method and " +
                    "SugarContext.terminate() in your Application.onTerminate() method.");
        }

        return instance;
    }

    public static void init(Context context) {
        instance = new SugarContext(context);
    }

    public SugarDatabase getDatabase() {
        return database;
    }
}
