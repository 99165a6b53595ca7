/*
 * Polls the device's SMS inbox every 10 seconds for status messages of 17 characters and shows the
 * chosen sender's 16 flags as check boxes. Each time that state changes, every flag that has newly
 * become set is added to an in-memory list of 25 timestamped entries, and the list is saved to a
 * private file of 45 lines. The same array, mCn, holds the saved state, the 16 check-box labels
 * and those entries, so reading, editing, archiving and writing all go through it. The timer
 * started in onCreate drives polling and display, and the buttons routed through Klava let the
 * user edit labels, switch sender, view or clear the list, and exit.
 */
package com.ex.ea21v5;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Ma21v4 extends AppCompatActivity {
    public TextView mDi, mDi2, mDi3;
    /**
     * mCot is the tick counter, kept in 1..100. mCoch is the label slot (1..16) being edited.
     */
    private int mCot, mCoch;
    /**
     * mShe toggles the label editor and mSha toggles the list view. The Klava cases and resetInput
     * flip or clear them.
     */
    private boolean mShe, mSha;
    public String mLast;
    /**
     * Set by GetBody when at least one valid message is stored. The next tick calls ShowVd, which
     * clears it.
     */
    public boolean mBsms;
    private ProgressBar mPb;
    private EditText mEt;
    public String mPd;
    public CheckBox mCh1, mCh2, mCh3, mCh4, mCh5, mCh6, mCh7, mCh8, mCh9;
    public CheckBox mCh10, mCh11, mCh12, mCh13, mCh14, mCh15, mCh16;

    public ProgressDialog pd;
    String TAG = "myLogs";

    /**
     * Slot 0 is the last processed state, 1..16 are check-box labels and 20..44 are list entries.
     * Slot 45 only takes the entry that InsNew pushes out, and it is never written.
     */
    private String[] mCn = new String[50];
    private String mNamf = "arxiv";
    public String mTitl = "ELEX 2021 ver.5";
    /**
     * Parallel arrays filled by GetBody from index 1. Only 1..15 are used, because at most 15
     * messages are kept.
     */
    public String[] mNomer = new String[40];
    public String[] mTxt = new String[40];
    public String[] mDatr = new String[40];
    /**
     * mCor is the number of valid messages from the last poll that found any. mUko is the selected
     * sender index, which ShowVd forces into 1..mCor.
     */
    public int mCor = 1;
    public int mUko = 1;
    /**
     * Previous flag state per sender index, so a change is archived against that sender's own
     * earlier message. A slot starts as a copy of the saved state when it is first used.
     */
    private char[][] oVd = new char[16][];
    public char[] mOs = new char[20];

    public String mDay;
    public boolean mFirst = false;
    /**
     * When true, the next tick skips polling once. It is set right after switching sender.
     */
    public boolean mMoment = false;

    //------------ TIMER RABOTAET CELY DEN' (restarts itself on finish)
    private CountDownTimer T10s = new CountDownTimer(600000, 10000) {
        // With 10-second ticks and a 600000 ms span, the timer finishes after 60 ticks and
        // onFinish restarts it. mCot keeps counting across restarts.
        public void onTick(long millisUntilFinished) {
            mCot++;
            if (mCot > 100) mCot = 1;
            // The first tick (mCot == 1) does not poll, so the stored lists from the last poll are
            // kept for that tick.
            if ((mCot > 1)&(!mMoment)) GetBody();
            if (mBsms) ShowVd();
                    // For ticks 1..19 the bar shows mCot*5, so tick 19 shows 95. From tick 20 it
                    // shows mCot itself, so tick 20 drops to 20.
                    if (mCot<20)  mPb.setProgress(mCot*5);
                    else mPb.setProgress(mCot);
            mPd = mCot + ".";
            mDi3.setText(mPd);
            mMoment=false;
        }
        public void onFinish() {
            // Restarting here keeps polling for as long as the activity lives. For that reason
            // onDestroy must cancel it.
            T10s.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma21v4);

        Log.d(TAG, "CTAPT *****");

        mDi = findViewById(R.id.textView);
        mDi2 = findViewById(R.id.textView2);
        mDi3 = findViewById(R.id.textView3);
        mPb = findViewById(R.id.progressBar);
        mEt = findViewById(R.id.editText);
        mCh1 = findViewById(R.id.checkBox);
        mCh2 = findViewById(R.id.checkBox2);
        mCh3 = findViewById(R.id.checkBox3);
        mCh4 = findViewById(R.id.checkBox4);
        mCh5 = findViewById(R.id.checkBox5);
        mCh6 = findViewById(R.id.checkBox6);
        mCh7 = findViewById(R.id.checkBox7);
        mCh8 = findViewById(R.id.checkBox8);
        mCh9 = findViewById(R.id.checkBox9);
        mCh10 = findViewById(R.id.checkBox10);
        mCh11 = findViewById(R.id.checkBox11);
        mCh12 = findViewById(R.id.checkBox12);
        mCh13 = findViewById(R.id.checkBox13);
        mCh14 = findViewById(R.id.checkBox14);
        mCh15 = findViewById(R.id.checkBox15);
        mCh16 = findViewById(R.id.checkBox16);

        // Labels and entries must be loaded before InsNew shifts the list, or the startup entry
        // would be lost or overwritten. The startup time becomes the newest entry, and it stays in
        // memory until the next Wraf.
        Rdaf(); // read archive file
        mLast = GetFdate();
        mDi2.setText(mLast);
        InsNew(mLast);
        T10s.start();
    }

    @Override
    protected void onDestroy() {
        // Without this, onFinish would keep restarting the timer after the activity is gone.
        T10s.cancel();
        super.onDestroy();
    }

    /**
     * Copies labels mCn[1..16] onto the 16 check boxes, so it must run after mCn is loaded or
     * edited.
     */
    public void Rchn()
    {
        mCh1.setText(mCn[1]);
        mCh2.setText(mCn[2]);
        mCh3.setText(mCn[3]);
        mCh4.setText(mCn[4]);
        mCh5.setText(mCn[5]);
        mCh6.setText(mCn[6]);
        mCh7.setText(mCn[7]);
        mCh8.setText(mCn[8]);
        mCh9.setText(mCn[9]);
        mCh10.setText(mCn[10]);
        mCh11.setText(mCn[11]);
        mCh12.setText(mCn[12]);
        mCh13.setText(mCn[13]);
        mCh14.setText(mCn[14]);
        mCh15.setText(mCn[15]);
        mCh16.setText(mCn[16]);
    }

    /**
     * MODE_PRIVATE replaces the whole file each time, so the file always mirrors mCn[0..44].
     */
    public void Wraf() {
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(openFileOutput(mNamf, MODE_PRIVATE)));
            Rchn();
            String wstr = "";
            // Exactly 45 lines are written, mCn[0..44]. Null entries become the text "null". Rchn
            // runs first so the labels match what is saved.
            for (int i = 0; i < 45; i++) {
                wstr += mCn[i] + "\r\n";
            }
            bw.write(wstr);
            bw.close();
            Toast.makeText(this, "АРХИВ ЗАПИСАН", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ФАЙЛ НЕ НАЙДЕН");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A file with fewer than 45 lines leaves the remaining slots null, since readLine returns null
     * at end of file.
     */
    public void Rdaf() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(mNamf)));
            for (int i = 0; i < 45; i++) {
                mCn[i] = br.readLine();
            }
            br.close();
            Rchn();
        } catch (FileNotFoundException e) {
            // Missing file: every slot gets a placeholder, and the file is then created. "0
            // АВАРИЯ" is not 17 characters long, so ShowVd falls back to an all-zero saved state.
            for (int i = 0; i < 45; i++) {
                mCn[i] = i + " АВАРИЯ";
            }
            Rchn();
            Wraf();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each view is checked for null before use, so a layout without these views is tolerated.
     */
    private void Hidek() {
        EditText mEv2 = findViewById(R.id.editText2);
        if (mEv2 != null) mEv2.setVisibility(View.INVISIBLE);
        ImageButton mIb5 = findViewById(R.id.imageButton5);
        if (mIb5 != null) mIb5.setVisibility(View.INVISIBLE);
        ImageButton mIb6 = findViewById(R.id.imageButton6);
        if (mIb6 != null) mIb6.setVisibility(View.INVISIBLE);
    }
    private void Showk() {
        ImageButton mIb5 = findViewById(R.id.imageButton5);
        if (mIb5 != null) mIb5.setVisibility(View.VISIBLE);
        ImageButton mIb6 = findViewById(R.id.imageButton6);
        if (mIb6 != null) mIb6.setVisibility(View.VISIBLE);
        //STARTUEM SECTION 16
        mCoch = 16;
        EditText mEv2 = findViewById(R.id.editText2);
        if (mEv2 != null) mEv2.setText(mCh16.getText().toString());
        if (mEv2 != null) mEv2.setVisibility(View.VISIBLE);
    }

    // archive entries live in mCn[20..44]
    public void Arxiv() {
        String mPavi = "";
        for (int i = 0; i < 25; i++) {
            // Null slots show as blank lines, so the view always has 25 lines, newest first.
            if (mCn[i + 20] != null) mPavi += mCn[i + 20] + "\r\n";
            else  mPavi += "\r\n";
        }
        mDi2.setText(mPavi);
    }

    public void PresNxt() {
        mCoch = mCoch + 1;
        // Wraps 16 to 1. For example, mCoch 16 becomes 17, which is reset to 1, so editText2 shows
        // mCn[1].
        if (mCoch < 1 | mCoch > 16) mCoch = 1;
        EditText mEuk2 = findViewById(R.id.editText2);
        if (mEuk2 != null) mEuk2.setText(mCn[mCoch]);
    }

    //******** KNOPKI
    public void Klava(View view) {
        // Dispatches on the clicked view's id. Every dialog stores itself in pd.
        switch (view.getId()) {

            case R.id.imageButton:
                // Toggling the editor also returns the text area to the last entry and hides the
                // sender-number field.
                mShe = !mShe;
                if (mShe) {
                    Showk();
                } else {
                    Hidek();
                }
                mDi2.setText(mLast);
                mEt.setVisibility(View.INVISIBLE);
                break;

            //********* KONETS
            case R.id.imageButton2:
                pd = new ProgressDialog(this);
                pd.setTitle(mTitl);
                pd.setMessage("ЗАКОНЧИТЬ РАБОТУ ? ");
                pd.setButton(pd.BUTTON_POSITIVE, "ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The timer is cancelled before finish so that no tick runs against a
                        // closing activity.
                        T10s.cancel();
                        finish();
                    }
                });
                pd.setButton(pd.BUTTON_NEUTRAL, "СБРОС АРХИВА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearArchive();
                        resetInput();
                        mDi2.setText(mLast);
                    }
                });
                pd.setButton(pd.BUTTON_NEGATIVE, "HET", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Hidek();
                        mShe = false;
                        mSha = false;
                        mDi2.setText(mLast);
                        mEt.setVisibility(View.INVISIBLE);
                    }
                });
                pd.show();
                break;

            case R.id.imageButton3:
                pd = new ProgressDialog(this);
                pd.setTitle(mTitl);
                pd.setMessage("СМЕНИТЬ ОБЪЕКТ ? ");
                pd.setButton(pd.BUTTON_POSITIVE, "ДА", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Norm reads the sender number typed in mEt. ShowVd runs only once a first
                        // display has happened. mMoment then skips the next poll, so GetBody does
                        // not overwrite the lists before the new choice is shown.
                        Norm();
                        mEt.setVisibility(View.INVISIBLE);
                        if (mFirst) ShowVd();
                        mMoment = true;
                        mDi2.setText(mLast);
                    }
                });
                pd.setButton(pd.BUTTON_NEUTRAL, "СПИСОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mEt.setVisibility(View.VISIBLE);
                        Nobj();
                    }
                });
                pd.setButton(pd.BUTTON_NEGATIVE, "HET", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mEt.setVisibility(View.INVISIBLE);
                        resetInput();
                    }
                });
                pd.show();
                break;
            case R.id.imageButton5:
                Log.d(TAG, "КНОПКА ЗАПИСЬ");
                EditText mEt2 = findViewById(R.id.editText2);
                // Saves the edited text into the slot being edited (mCoch), then refreshes the
                // labels and writes the file.
                if (mEt2 != null) mCn[mCoch] = mEt2.getText().toString();
                Rchn();
                Wraf();
                break;

            case R.id.imageButton4:

                // The list view and the label editor exclude each other, so showing or hiding the
                // list also hides the editor.
                mSha = !mSha;
                if (mSha) Arxiv();
                else mDi2.setText(mLast);
                Hidek();//OFF EDIT
                break;

            case R.id.imageButton6:
                PresNxt();
                break;


        }
    }

    /**
     * Hide edit fields and archive, show the last entry.
     */
    private void resetInput() {
        Hidek();
        mShe = false;
        mSha = false;
        mDi2.setText(mLast);
    }

    /**
     * Clear the archive entries and save the file.
     */
    private void clearArchive() {
        // Slots are set to "", not null, so the file gets empty lines instead of the text "null".
        for (int i = 0; i < 25; i++) mCn[i + 20] = ""; //25 LINII PAMJATI
        Wraf();
    }
    /**
     * Show the list of objects received by SMS.
     */
    public void Nobj() {
        // Lists entries 1..mCor, skipping null numbers. Entries left over from an earlier poll
        // with a higher count are not shown, because the loop stops at mCor.
        if (mCor > 0) {
            mPd = "";
            for (int i = 1; i <= mCor; i++) {
                if (mNomer[i] != null) mPd += i + ".) " + mNomer[i] + " " + mTxt[i] + "\r\n";
            }
            // Nine padding lines are appended after the list.
            for (int i = 1; i < 10; i++) {
                mPd += "\r\n";
            }
            mDi2.setText(mPd);
        }
    }
    /**
     * Only the first character is read. For example, "12" gives '1', so mUko is 1, and any
     * non-digit or '0' also gives 1. Empty input is first replaced by "1".
     */
    public void Norm() {
        String mNot = mEt.getText().toString();
        if (mNot.length() == 0) mEt.setText("1");
        char mSi = mEt.getText().charAt(0);
        mUko = 1;
        if (mSi == '2') mUko = 2;
        if (mSi == '3') mUko = 3;
        if (mSi == '4') mUko = 4;
        if (mSi == '5') mUko = 5;
        if (mSi == '6') mUko = 6;
        if (mSi == '7') mUko = 7;
        if (mSi == '8') mUko = 8;
        if (mSi == '9') mUko = 9;
    }

    public void InsNew(String nAva) {
        // Moves entries 20..44 down one slot (44 goes to 45, which falls outside the file), then
        // puts the new entry at 20.
        for (int i = 0; i < 25; i++) mCn[45 - i] = mCn[44 - i];
        mCn[20] = nAva;
    }

//-------------------------- SHOWVD ----------------
    public void ShowVd() {
        mBsms=false;
        // The clamp keeps indexing inside the stored messages. With mCor 3, an mUko of 7 becomes
        // 1.
        if (mUko < 1 | mUko > mCor) mUko = 1;
        mPd = mUko + ") " + mNomer[mUko] + mTxt[mUko];
        mDi.setText(mPd);
        if (!mFirst) {
            ProgressBar mPbar2 = findViewById(R.id.progressBar2);
            if (mPbar2 != null) mPbar2.setVisibility(View.INVISIBLE);
        }
        mFirst = true;
        // Character 0 is the prefix ('*' or '.'). Characters 1..16 map to check boxes 1..16.
        char[] sVd = mTxt[mUko].toCharArray();
        mCh1.setChecked(sVd[1] == '1');
        mCh2.setChecked(sVd[2] == '1');
        mCh3.setChecked(sVd[3] == '1');
        mCh4.setChecked(sVd[4] == '1');
        mCh5.setChecked(sVd[5] == '1');
        mCh6.setChecked(sVd[6] == '1');
        mCh7.setChecked(sVd[7] == '1');
        mCh8.setChecked(sVd[8] == '1');
        mCh9.setChecked(sVd[9] == '1');
        mCh10.setChecked(sVd[10] == '1');
        mCh11.setChecked(sVd[11] == '1');
        mCh12.setChecked(sVd[12] == '1');
        mCh13.setChecked(sVd[13] == '1');
        mCh14.setChecked(sVd[14] == '1');
        mCh15.setChecked(sVd[15] == '1');
        mCh16.setChecked(sVd[16] == '1');
        // mCn[0] holds the last processed state
        if (mCn[0].length() == 17) mOs = mCn[0].toCharArray();
            else mOs = "*0000000000000000".toCharArray();
        // All 17 characters, prefix included, are compared with the saved state. A change of
        // prefix alone still counts as a change.
        boolean mBn = false;
        for (int i = 0; i < 17; i++) {
            if (mOs[i] != sVd[i]) mBn = true;
        }
        if (mBn) {
            mCn[0] = mTxt[mUko];
            // mDay is the message's own receive time when known, otherwise the current time.
            String mRez = null;
            mDay=mDatr[mUko];
            if (mDay==null) mDay= GetFdate();
            // archive every item that became set since this object's previous state, which starts
            // from the saved one
            if (oVd[mUko] == null) oVd[mUko] = mOs;
            // The loop runs from 16 down to 1, so the lowest-numbered new flag ends up newest in
            // the list and in mRez. For example, going from "*000…" to "*101…" archives flag 3,
            // then flag 1, and mLast becomes mDay + "_" + label 1.
            for (int i = 16; i > 0; i--) {
                if ((sVd[i] == '1') & (oVd[mUko][i] != '1')) {
                       mRez = mCn[i];
                        InsNew(mDay + "_" + mCn[i]);
                    }
                // Every position is copied, set or not, so a flag that clears and sets again is
                // archived again.
                oVd[mUko][i] = sVd[i];
            }
            if (mRez != null) {
                mLast = mDay + "_" + mRez;
                mDi2.setText(mLast);
                Wraf();
                Toast.makeText(this, "АРХИВ ЗАПИСАН ", Toast.LENGTH_SHORT).show();
                Vibron();
            } else Wraf(); // the new state is saved even when nothing was archived
        }
    }

    /**
     * Vibrates for 1600 ms. It runs only when ShowVd has archived at least one entry.
     */
    private void Vibron(){
        Vibrator vibron;
        vibron = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibron.vibrate(1600);
    }

    /**
     * Queries the inbox and keeps, in cursor order, the first 15 rows whose body is a valid
     * status. Stored entries are overwritten from index 1 but never cleared, so slots beyond a
     * smaller new count keep old data.
     */
    public void GetBody() {  //SMS
        String msgAdr = "";
        String msgBody = "";
        String mpRec = ""; //data
        int mCosms=0;
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Each pass reads the same three columns of the current row, so after the loop the
                // values belong to that row.
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    msgAdr = cursor.getString(cursor.getColumnIndex("address"));  //uznajem nomer
                    msgBody = cursor.getString(cursor.getColumnIndex("body"));
                    //DATA
                    long Dtim = cursor.getLong(cursor.getColumnIndex("date"));
                    // The default pattern for the locale matches GetFdate, so archive timestamps
                    // look the same whichever source they come from.
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    mpRec = sdf.format(new Date(Dtim));
                }
                // accepted body: '*' or '.' followed by 16 digits '0'/'1'
                    if (msgBody.length() == 17) {
                        char[] simb = msgBody.toCharArray();
                        boolean mNcif = false;
                        // Any character after the prefix other than '0' or '1' rejects the
                        // message.
                        for (int cif = 1; cif < 17; cif++) {
                            if ((simb[cif] < '0') | (simb[cif] > '1')) mNcif = true;
                        }
                        // The mCosms < 15 check caps storage at indices 1..15, inside the 40-slot
                        // arrays.
                        if (((simb[0] == '*') | (simb[0] == '.')) & (!mNcif) & (mCosms<15)) {
                            mCosms++;
                            mNomer[mCosms] = msgAdr;  //addres
                            mTxt[mCosms] = msgBody; //tekst
                            mDatr[mCosms] = mpRec;
                                mBsms = true;
                                // mCor is updated only when a message is accepted. A poll that
                                // finds none leaves the previous count and lists in place.
                                mCor=mCosms;
                                }
                        }
                    } while (cursor.moveToNext());
        }
        // Closed on every path, including when the query returns no rows.
        if (cursor != null) cursor.close();
    }

    /**
     * Current time in the locale's default short date-time format. It is used for the startup
     * entry and as a fallback time for entries.
     */
    public static String GetFdate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat();
        return df.format(calendar.getTime());
    }

}
