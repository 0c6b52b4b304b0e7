/*
 * Shows the sales screen, titled with the current user's name read from the application object.
 * The menu_share menu item closes the screen.
 */
package cn.drabedex.hi.allposviphelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class PosSalesActivity extends AppCompatActivity{
    private AllposSalesHelperApp mApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_pos_sales);
            mApp = (AllposSalesHelperApp) this.getApplication();
        // mApp has to be assigned before this line, because the title reads the user name from it.
        setTitle("收银 - [" + mApp.getUserName() + "]");
    }


    public void OnPayClicked(View v){
    }

    public void OnClicked(View v){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Returning true marks the item as handled, so the superclass does not process it as well.
        if (item.getItemId() == R.id.menu_share) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
