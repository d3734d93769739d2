package app.data;

import android.content.Context;

import com.pelvera.db.commons.DbConnection;
import com.pelvera.interfaces.IXoneApp;

import appsupport.ProxyConnectionData;

/**
 * Connection data of a remote provider whose client class the app names by its progid (a
 * calendar link, a JSON or SOA broker, ...): the class, a DbConnection, is loaded by name and
 * made when first needed, with the constructor (Context, connection string),
 * (IXoneApp, connection string) or (connection string, Context, app name, app path) that it has.
 * Statements and queries go through it as through the proxy provider's connection.
 */
public class DebugConnection extends ProxyConnectionData {
    public final String className;
    public final Context context;

    public DebugConnection(String className, String name, IXoneApp app, Context context) {
        super(name, app);
        this.className = className;
        this.context = context;
    }

    @Override
    public DbConnection GetNewConnection(boolean noCache) {
        if (connection == null) {
            try {
                Class<?> cls = Class.forName(className);
                try {
                    connection = (DbConnection) cls.getConstructor(Context.class, String.class).newInstance(context, m_strConnString);
                } catch (NoSuchMethodException e) {
                    try {
                        connection = (DbConnection) cls.getConstructor(IXoneApp.class, String.class).newInstance(m_owner, m_strConnString);
                    } catch (NoSuchMethodException e2) {
                        // The JSON, SOA and XML-RPC clients: (connection string, context, app name, app path).
                        connection = (DbConnection) cls.getConstructor(String.class, Context.class, String.class, String.class)
                                .newInstance(m_strConnString, context, m_owner.getApplicationName(), m_owner.getAppPath());
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create connection class " + className, e);
            }
        }
        return connection;
    }

    @Override
    public String getDbmsTag() {
        return "remote";
    }
}
