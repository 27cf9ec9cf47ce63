/*
 * Stand-in for runs and tests here: SQLCipher for Android's SupportOpenHelperFactory, whose native
 * library cannot load on the JVM. It opens the database with Robolectric's own SQLite through
 * androidx.sqlite's framework helper, so the merchant store's own code (passphrase handling,
 * schema, reset after a corrupt file) runs unchanged. The passphrase is taken and wiped, but the
 * file is not encrypted. System.loadLibrary("sqlcipher") is met by Debian's libsqlcipher on
 * java.library.path (see .ci/run and app/pom.xml). On the test class path this class comes before
 * the library's own.
 */
package net.zetetic.database.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import java.util.Arrays;

public class SupportOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {

    public SupportOpenHelperFactory(byte[] password) {
        Arrays.fill(password, (byte) 0);
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
