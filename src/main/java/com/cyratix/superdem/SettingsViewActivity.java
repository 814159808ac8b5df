/*
 * Shows the settings list and turns user actions into updates of the shared SettingsStore or
 * launches of help, backup and purchase screens. Each screen has its own result launcher feeding
 * onActivityOutcome with a fixed code, and only the backup code is acted on. Closing through Back
 * or menu item 0 returns RESULT_OK with an empty intent; a backup result carrying "finish" is
 * forwarded to this screen's own caller.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SettingsViewActivity extends androidx.appcompat.app.AppCompatActivity implements RecordingIntervalListener, PickerListener
{

    private ListView listView=null;
    private SettingsListAdapter adapter=null;
    private SettingsStore settings=SettingsStore.getInstance();
    private GeoConverter preferenceStore=new GeoConverter();
    private SuperDemApplication app=null;
    private MenuBar menuBar=null;
    private Handler handler=null;

    /**
     * The purchase, backup and help launchers map to codes 14, 24 and 15 respectively.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> purchaseLauncher=registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),result -> onPurchaseResult(result));
    private final androidx.activity.result.ActivityResultLauncher<Intent> backupLauncher=registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),result -> onBackupResult(result));
    private final androidx.activity.result.ActivityResultLauncher<Intent> helpLauncher=registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),result -> onHelpResult(result));

    /**
     * Only code 24 is handled: "finish" true passes finish=true to this screen's caller and closes
     * it, otherwise the list is redrawn. Results for 14 and 15 end after the null checks.
     */
    private void onActivityOutcome(int resultCode,int requestCode,androidx.activity.result.ActivityResult result)
    {
        if (resultCode!=RESULT_OK) return;
        Intent data=result.getData();
        if (data==null) return;
        if (requestCode==24)
        {
            if (data.getBooleanExtra("finish",false))
            {
                Intent returnIntent=new Intent();
                returnIntent.putExtra("finish",true);
                setResult(RESULT_OK,returnIntent);
                finish();
            }
            else adapter.notifyDataSetChanged();
        }
    }

    private void onPurchaseResult(androidx.activity.result.ActivityResult result){onActivityOutcome(result.getResultCode(),14,result);}
    private void onBackupResult(androidx.activity.result.ActivityResult result){onActivityOutcome(result.getResultCode(),24,result);}
    private void onHelpResult(androidx.activity.result.ActivityResult result){onActivityOutcome(result.getResultCode(),15,result);}

    @Override
    public void onValuesChanged(int minutes,int seconds)
    {
        SuperDemApplication app=((SuperDemApplication)SettingsViewActivity.this.getApplication());
        // The recording interval in seconds from the picker's minutes and seconds. For example, 1
        // minute 30 seconds gives 90, and 0 and 0 is raised to the minimum of 1.
        settings.timeoutSec=minutes*60+seconds;
        if (settings.timeoutSec<1) settings.timeoutSec=1;
        settings.save();
        settings.featureFlag27=true;
        // Redraws the list so the interval row shows the new value.
        adapter.notifyDataSetChanged();
    }

    /**
     * The time picker of the recording interval row (TimePickerFragment).
     */
    @Override
    public void onPicked(android.app.Fragment picker,int hour,int minute,int second)
    {
        // Hours fold into minutes: 1h 5m 10s gives onValuesChanged(65,10) and 3910 seconds.
        onValuesChanged(hour*60+minute,second);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        handler=new Handler();
        app=((SuperDemApplication)this.getApplication());
        // Stored values are loaded before the adapter is built.
        settings.load();

        //メニューバー先設定
        menuBar=(MenuBar)this.findViewById(R.id.menubarSettings);
        menuBar.setTitle("設定");
        menuBar.setListener(new MenuBarListener()
        {
            public void onSelectionChanged(int layerId,int selectedId)
            {
                if (selectedId==0)
                {
                    Intent returnIntent=new Intent();
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }
            }
        });

        listView=(ListView)this.findViewById(R.id.settingsviewList);
        adapter=new SettingsListAdapter(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
            }
        });

        // backuping is restored before the adapter is attached to the list.
        if (savedInstanceState!=null) adapter.backuping=savedInstanceState.getBoolean("backuping");
        listView.setAdapter(adapter);

        Intent intent=this.getIntent();
        int selectedId=intent.getIntExtra("selected",-1);
        // "row" is optional; -1 scrolls to the item found by "selected" itself.
        if (selectedId!=-1) scrollToSelection(selectedId,intent.getIntExtra("row",-1));
        
        boolean startBackup=intent.getBooleanExtra("startBackupCloud",false);
        // The backup screen can be opened directly by the caller through this extra.
        if (startBackup) openBackup();

    }


    @Override
    public boolean onKeyDown(int ch,KeyEvent ev)
    {
        if (ch==KeyEvent.KEYCODE_BACK)
        {
            // Back closes exactly as menu item 0 does; super is not called.
            Intent returnIntent=new Intent();
            setResult(RESULT_OK,returnIntent);
            finish();
            return false;
        }
        return super.onKeyDown(ch,ev);
    }


    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("backuping",adapter.backuping);
    }

    /**
     * indexOfRow returning -1 means no scroll. Otherwise row -1 selects that position, and row n
     * selects n+1 rows further, e.g. position 3 and row 2 give setSelection(6).
     */
    void scrollToSelection(int id,int row)
    {
        int position=adapter.indexOfRow(id);
        if (position!=-1)
        {
            if (row==-1) listView.setSelection(position);
            else listView.setSelection(position+row+1);
        }
    }

    void openHelp(int page)
    {

        Intent intent=new Intent(this,HelpViewActivity.class);
        intent.putExtra("chapter",page);
        helpLauncher.launch(intent);
    }

    void openBackup()
    {
        // API 29 is Android 10; older systems get a notice and nothing opens.
        if (Build.VERSION.SDK_INT<29)
        {
            new AlertDialog.Builder(this,R.style.StandardAlertDialog)
                    .setTitle("自動バックアップ")
                    .setMessage("この機能は、Android 10以降でご利用になれます。")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id){}
                    })
                    .show();
            return;
        }
        // Backup is refused only when the user is neither unlocked nor active.
        if (!app.userActivity.isUnlocked() && !app.userActivity.isActive())
        {
            new AlertDialog.Builder(this,R.style.StandardAlertDialog)
                    .setTitle("自動バックアップ")
                    .setMessage("この機能は、機能制限解除後にご利用になれます。")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,int id){}
                    })
                    .show();
            return;
        }

        Intent intent=new Intent(this,BackupCloudViewActivity.class);
        backupLauncher.launch(intent);
    }

    /**
     * The purchase result comes back as code 14, which onActivityOutcome does not act on.
     */
    void openPurchase()
    {
        Intent intent=new Intent(this,PurchaseViewActivity.class);
        purchaseLauncher.launch(intent);
    }

}
