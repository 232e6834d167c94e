// Stand-in for androidx.appcompat's AppCompatActivity: appcompat is served only as an AAR, whose androidx.core
// resources need API 31 attributes that Debian's aapt lacks. The players use only what Activity itself offers.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
