/*
 * Main screen: a grid of thumbnails for one of three lists, the stamp or emoji names from
 * string-array resources or the files saved in the stamp folder (history). mHueArray holds the
 * current list, and refresh installs a new HueAdapter and updates the tab buttons; which tab is
 * active is found by comparing mHueArray with tab01 and tab02 by reference. Tapping a cell opens
 * an enlarged preview over it, and tapping the preview opens DialogDLFragment for that file name.
 * The screen also rotates two banner images through SharedPreferences counters and loads an ad,
 * and it overrides finish with a confirm dialog that only appEnd gets past.
 */
package jp.ralriren.android.DecoreDxStampGP;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DialogDLFragment.NoticeDialogListener {
    /**
     * Current list of asset file names shown in the grid. It is tab01, tab02 or a new array, and
     * refresh, getView and showPreviewDialog compare it by reference, so the tab arrays must be
     * assigned as they are, not copied.
     */
    private String[] mHueArray;         //遷移画面ごとの画像ファイル名配列
    private String[] tab01,tab02;       //スタンプタブ配列、絵文字タブ配列
    private AdView mAdView;
    /**
     * Assigned in onCreate after the first refresh. getView and showPreviewDialog use it only when
     * cells are laid out or tapped, which happens after onCreate returns.
     */
    AssetManager as;
    GridView gridView;

    //グリッド表示用のカスタムアダプタ
    public class HueAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        public HueAdapter(Context context) {
            mLayoutInflater =LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count follows whatever array mHueArray points to now; each tab switch goes
            // through refresh, which sets a new adapter.
            return mHueArray.length;
        }
        @Override
        public Object getItem(int position) {
            return mHueArray[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell gets the emoji layout only when the current list is tab02.
            if(convertView == null){
                if(mHueArray==tab02){
                    convertView = mLayoutInflater.inflate(R.layout.grid_item_emoji, null);
                }else{
                    convertView = mLayoutInflater.inflate(R.layout.grid_item, null);
                }

                holder = new ViewHolder();
                holder.hueImageView=convertView.findViewById(R.id.hue_imageview);
                holder.hueOtoIcon=convertView.findViewById(R.id.hue_oto_icon);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            // ImageView にデータをセット
            try {
                // Thumbnails are .jpg assets with the same base name: "a.mp4" opens "a.jpg", and a
                // name without "mp4" opens unchanged. History entries are saved file names but are
                // still read from the assets, which works because download saves each copy under
                // its asset name.
                String imageName=mHueArray[position].replace("mp4","jpg");
                Log.d("test", "is = " + imageName);
                InputStream is = as.open(imageName);
                Bitmap bm=BitmapFactory.decodeStream(is);
                is.close();
                holder.hueImageView.setImageBitmap(bm);

                holder.hueOtoIcon.setImageResource(R.drawable.oto_icon);
                // The sound icon marks video entries, judged only by "mp4" appearing in the name.
                // INVISIBLE hides it but keeps its space, so cells keep the same layout.
                if(mHueArray[position].contains("mp4")){    //動画ファイルの場合は音アイコンを表示
                    holder.hueOtoIcon.setVisibility(View.VISIBLE);
                }else{  //静止画ファイルの場合アイコンをマスク
                    holder.hueOtoIcon.setVisibility(View.INVISIBLE);
                }
            } catch (IOException e) {
                Log.e("err", e.toString());
            }
            return convertView;
        }

        private class ViewHolder{
            public ImageView hueImageView;
            public ImageView hueOtoIcon;
        }
    }

    //グリッドアダプター割り当て
    private void refresh(final GridView gridView){
        //カスタムアダプタを設定
        gridView.setAdapter(new HueAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the cell's position inside the grid (getX and getY) along with the grid's
                // top and left, which showPreviewDialog combines to place the preview over the
                // cell.
                showPreviewDialog(position, (int)view.getX(), (int)view.getY(),view.getWidth(), view.getHeight(), gridView.getTop(), gridView.getLeft());
            }
        });
        //各ボタンの画像を一旦リセット
        ImageView btnTopHistory=findViewById(R.id.btn_top_histry);
        // All three are reset to off before one is turned on.
        btnTopHistory.setImageResource(R.drawable.btn_yellow_history_off);
        ImageView btnTopStamp=findViewById(R.id.btn_top_stamp);
        btnTopStamp.setImageResource(R.drawable.btn_yellow_stamp_off);
        ImageView btnTopEmoji=findViewById(R.id.btn_top_emoji);
        btnTopEmoji.setImageResource(R.drawable.btn_yellow_emoji_off);

        // History is the fallback branch: any array other than tab01 or tab02, including the empty
        // one from onClickHistoryBtn, shows the history state. The emoji tab uses two columns and
        // the others use three.
        if(mHueArray==tab01){   //スタンプボタンが押された場合
            gridView.setNumColumns(3);
            btnTopStamp.setImageResource(R.drawable.btn_yellow_stamp_on);
            ImageView labelTopStamp=findViewById(R.id.status_text_label);
            labelTopStamp.setImageResource(R.drawable.bar_stamp);
        }else if(mHueArray==tab02){     //絵文字ボタンが押された場合
            gridView.setNumColumns(2);
            btnTopEmoji.setImageResource(R.drawable.btn_yellow_emoji_on);
            ImageView labelTopEmoji=findViewById(R.id.status_text_label);
            labelTopEmoji.setImageResource(R.drawable.bar_emoji);
        }else{  // 履歴ボタンが押された場合
            gridView.setNumColumns(3);
            btnTopHistory.setImageResource(R.drawable.btn_yellow_history_on);
            ImageView labelTopHistory=findViewById(R.id.status_text_label);
            labelTopHistory.setImageResource(R.drawable.bar_history);
        }
    }

    //ダウンロード完了時の処理
    @Override
    public void onDownloadBtnClick(DialogFragment dialog) {
        // Shows a "callback" toast, then the download-complete dialog on the activity's fragment
        // manager.
        Toast.makeText(getApplicationContext(), "callback", Toast.LENGTH_SHORT).show();
        DialogFragment dialogOK=new DialogOKFragment();
        dialogOK.show(getSupportFragmentManager(), "refresh");
    }

    //ダウンロードダイアログ から ほかアプリ起動処理の依頼
    @Override
    public void onClickPopupBanner(DialogFragment dialog) {
        // Opens the store page for the stored popup index, which is the banner the download dialog
        // was showing.
        clickPopupBanner("dl");
    }


    //プレビュー画像及びプレビューダイアログの位置を設定する処理
    private void showPreviewDialog(final int position, int idx, int idy, int width, int height, int top, int left){
        //プレビュー表示用のダイアログを作成
        final LinearLayout linerLayout = new LinearLayout(this);
        linerLayout.setOrientation(LinearLayout.VERTICAL);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyPreviewPopup);
        builder.setView(linerLayout);
        //絵文字タブは1.2倍、それ以外は1.5倍
        double ratio;
        // Emoji cells are drawn larger in a two-column grid, so they are enlarged less: a
        // 200-pixel emoji cell grows to 240, and a 200-pixel stamp cell grows to 300.
        if(mHueArray==tab02){
            ratio=1.2;
        }else{
            ratio=1.5;
        }

       // The container spans the full width and is as tall as the enlarged image.
       linerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(height*ratio)));

        //プレビュー画像用のImageView作成
        ImageView imageView=new ImageView(this);
        imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(width*ratio),(int)(height*ratio)));

        //画像セットの開始。gifを表示させるためGlideを使用
        try {
            // Names containing "gif" are loaded through Glide from the asset URI so they animate.
            // Everything else shows its .jpg still, using the same lookup as the grid thumbnails.
            if(mHueArray[position].contains("gif")){
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                Glide.with(this).load("file:///android_asset/"+mHueArray[position]).into(imageViewTarget);
            }else{
                InputStream is = as.open(mHueArray[position].replace("mp4","jpg"));
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                imageView.setImageBitmap(bm);
            }
        }
        catch(IOException e1)
        {Log.e("err",e1.toString());}

        linerLayout.addView(imageView);

        //ダイアログを表示
        final AlertDialog alertDialog=builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //プレビューダイアログを明示的にずらす
        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        // With TOP|START gravity, x and y are offsets from the top-left. The image is moved back
        // by half its growth so it stays centered on the cell: a cell at x=100 in a grid whose
        // left is 20, with width 200 and ratio 1.5, grows to 300, giving x = 20+100-(300-200)/2 =
        // 70.
        wmlp.gravity = Gravity.TOP | Gravity.START;
        wmlp.y = top+idy- (int)((height*ratio-height))/2;
        wmlp.x = left+idx- (int)((width*ratio-width))/2;
        alertDialog.getWindow().setAttributes(wmlp);
        alertDialog.show();

        //画面をクリックするとダウンロード画面へ
        imageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment dialog = new DialogDLFragment();
                        Bundle args = new Bundle();
                        // Passes the original list entry, so for a video the dialog gets the .mp4
                        // name, not the .jpg thumbnail.
                        args.putString("fileName", mHueArray[position]);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "refresh");
                        //アラートダイアログを閉じる
                        alertDialog.dismiss();
                    }
                });
    }

    //終了確認ダイアログを表示する処理
    @Override
    public void finish() {
        // Because finish is overridden, every call to it, including the default back-press
        // handling, shows this dialog instead of closing; only appEnd calls the real finish.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyPreviewPopup);
        builder.setView(R.layout.finishi_app_dialog);

        //ダイアログを表示
        final AlertDialog alertDialog=builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout's views exist only after show, so the findViewById calls below must come
        // after it or they return null.
        alertDialog.show();

        //終了ボタン押下処理
        alertDialog.findViewById(R.id.btnFinish).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アプリを終了
                        appEnd();
                    }
                });
        //戻るボタン押下処理
        alertDialog.findViewById(R.id.btnBack).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //アラートダイアログを閉じる
                        alertDialog.dismiss();
                    }
                });

        //バナー
        ImageView imageView=alertDialog.findViewById(R.id.popup_banner);
        // Building this dialog advances the popup rotation again, so it shows the next banner in
        // the cycle.
        imageView.setImageResource(Common.getNextPopupResourceId(getApplicationContext()));
        alertDialog.findViewById(R.id.popup_banner).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPopupBanner("app_finish");
                    }
                });
    }

    //ポップアップバナー押下時の処理
    private void clickPopupBanner(String which){
        // Maps the stored popup index to a store page in the same order getNextPopupResourceId
        // maps it to an image; the default 0 applies only if no banner has been shown yet.
        SharedPreferences sprefs=PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        switch (sprefs.getInt(Common.POPUP_BANNER_CHOICE,0)){
            case 0:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ralriren.jp.android.application.DecoreAndEmojiDX.GP"));
                break;
            case 1:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ralriren.jp.android.application.yarukinashio_GP"));
                break;
            default:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.ralriren.android.shuwataishi"));
                break;
        }
        startActivity(intent);
    }

    //このアプリを終了させる処理
    public void appEnd(){
        super.finish();
    }

    //クリエイトの処理。リソースの作成。広告バナー表示用処理の追加。初期ダイアログ表示処理など
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arrays are loaded before the first refresh, because refresh compares mHueArray
        // against them.
        tab01 = getResources().getStringArray(R.array.stamp_array);
        tab02 = getResources().getStringArray(R.array.emoji_array);
        mHueArray = tab01;
        setContentView(R.layout.activity_main);

        gridView = findViewById(R.id.main_grid);
        refresh(gridView);
        as = getResources().getAssets();

        //広告バナー表示内容設定
        ImageView bannerImg=findViewById(R.id.ad_banner2);
        // Advances the bottom banner rotation once per onCreate, so each new start shows the next
        // of the three images.
        bannerImg.setImageResource(getNextResourceId());

        //AdMobの認証。リリースビルドとデバッグビルドを切り替え
        if(BuildConfig.BUILD_TYPE.equals(Common.DEBUG)){
            MobileAds.initialize(this, "ca-app-pub-3940256099942544~3347511713");
        }else{
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        }

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //ポップアップ画面
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this,R.style.MyPreviewPopup);
        builder.setView(R.layout.start_popup_dialog);
        //ダイアログを表示
        final AlertDialog alertDialog=builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Looked up after show, for the same reason as in finish.
        alertDialog.findViewById(R.id.btn_batsu).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

        //バナー
        ImageView imageView1=alertDialog.findViewById(R.id.popup_banner);
        imageView1.setImageResource(Common.getNextPopupResourceId(getApplicationContext()));
        alertDialog.findViewById(R.id.popup_banner).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same handler as the finish dialog, opening the page for the
                        // stored popup index.
                        clickPopupBanner("app_finish");
                    }
                });

    }
    //変更順にバナーの番号を指定
    private int getNextResourceId(){
        SharedPreferences sprefs=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor=sprefs.edit();
        // The same wrap-around rule as the popup rotation, with its own key: the -1 default gives
        // 0, and 2 gives 0 again. apply updates the in-memory value at once, so onClickBanner2
        // reads the new index even before the write to disk finishes.
        int cnt=(sprefs.getInt(Common.BANNER_CHOICE,-1)+1)%Common.BANNER_NUM;
        editor.putInt(Common.BANNER_CHOICE,cnt);
        editor.apply();

        //指定順にリソース指定
        int resId;
        switch (cnt){
            case 0:
                resId=R.drawable.bnr_shuwa;
                break;
            case 1:
                resId=R.drawable.bnr_nashio;
                break;
            default:
                resId=R.drawable.bnr_emoji;
                break;
        }
        return resId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("test", "onResume");
    }

    //スタンプボタンが押された場合の処理。テーブルをスタンプに変更して画面をリフレッシュ
    public void onClickStampBtn(View view){
        // Switches the grid to the stamp list; refresh sets a new adapter, so the grid redraws
        // from this array.
        mHueArray = tab01;
        refresh(gridView);
    }

    //絵文字ボタンが押された場合の処理。テーブルを絵文字に変更して画面をリフレッシュ
    public void onClickEmojiBtn(View view){
        mHueArray = tab02;
        refresh(gridView);
    }

    //履歴ボタンが押された場合の処理。テーブルをアプリ用データストレージの内容に変更して画面をリフレッシュ
    public void onClickHistoryBtn(View view){

        // Without write permission the history tab shows an empty grid; this method does not ask
        // for permission. With it, the list comes newest first from getStorageFileList.
        if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            //アプリ用データストレージに保存されているファイル名のリストを取得する。
            List<String> fileList=Common.getStorageFileList();
            if(fileList!=null){
                Log.d("test", "fileList.size() = " + fileList.size());
                mHueArray=fileList.toArray(new String[fileList.size()]);
            }else{
                mHueArray = new String[]{};
            }
        }else{
            mHueArray = new String[]{};
        }
        refresh(gridView);
    }

    //バナー画像をクリックしたときの動作。指定アプリのURLを開く
    public void onClickBanner1(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=info.androidx.dietlistf&hl=ja"));
        startActivity(intent);
    }
    //バナー画像をクリックしたときの動作。表示切り替え順を保持して指定されたURLへ
    public void onClickBanner2(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        SharedPreferences sprefs=PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the index getNextResourceId stored, so the page opened matches the image on
        // ad_banner2: index 0 opens the first page, 1 the second and anything else the third, in
        // the same order as the images.
        switch (sprefs.getInt(Common.BANNER_CHOICE,0)){
            case 0:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.ralriren.android.shuwataishi"));
                break;
            case 1:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ralriren.jp.android.application.yarukinashio_GP"));
                break;
            default:
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=ralriren.jp.android.application.DecoreAndEmojiDX.GP"));
                break;
        }
        startActivity(intent);
    }
}
