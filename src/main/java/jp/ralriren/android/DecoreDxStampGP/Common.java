/*
 * Holds shared constants and static helpers: the app's stamp folder on external storage, a
 * newest-first list of the files saved there, and a rotating choice of popup banner image. The
 * popup index is kept in default SharedPreferences under POPUP_BANNER_CHOICE, and MainActivity
 * reads the same key to open the page that matches the banner last shown.
 */
package jp.ralriren.android.DecoreDxStampGP;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Common {
    public static final int BANNER_NUM=3;                   //バナー総数
    public static final int POPUP_BANNER_NUM=3;             //ポップアップバナー総数

    public static final String BANNER_CHOICE="banner_choice";                   //現在のバナー番号
    public static final String POPUP_BANNER_CHOICE="popup_banner_choice";       //現在のポップアップバナー番号

    public static final String DEBUG="debug";               //リリースビルドとデバッグビルド切り替え
    public static final String LOG_TAG = "test";                //ログ用のタグ

    // 外部ストレージのpublicな領域の、アプリ用ディレクトリのfileを取得
    public static File getAlbumStorageDir(String albumName){
        // The folder is <external storage>/download/DecoreDxStampGP/<albumName>. It is created
        // with any missing parents, and a failed mkdirs is only logged, so callers still get the
        // path back.
        String base=Environment.getExternalStorageDirectory().getPath()
                +File.separator+"download"
                +File.separator+"DecoreDxStampGP";
        File file = new File(base,albumName);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e(LOG_TAG, "Directory not created");
            }
        }
        return file;
    }

    //アプリ用データストレージに保存されているファイル名のリストを取得する。
    public static List<String> getStorageFileList(){
        List<String> fileList=new ArrayList<>();
        // listFiles gives null when the folder can't be listed, and this method then returns null
        // rather than an empty list, so callers must check for null.
        File[] files = Common.getAlbumStorageDir("stamp").listFiles();
        if(files!=null){
            //降順に並び替え
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            for (int i = 0; i < files.length; i++) {
                if(files[i].isFile()){
                    fileList.add(files[i].getName());
                }
                Log.d(LOG_TAG, ",\"" + files[i].getName() + "\"");
            }
        }else{
            fileList=null;
        }
        return fileList;
    }

    //変更順にバナーの番号を指定
    public static int getNextPopupResourceId(Context context){
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        int cnt=sprefs.getInt(POPUP_BANNER_CHOICE,-1);
        Log.d("test", "getNextResourceId: cnt="+cnt);
        SharedPreferences.Editor editor=sprefs.edit();
        // Advances the stored index by one, wrapping at POPUP_BANNER_NUM: the -1 default gives 0
        // on first use, and a stored 2 gives (2+1)%3 = 0. Every call moves the rotation, so each
        // dialog that shows a banner advances it.
        cnt=(cnt+1)%POPUP_BANNER_NUM;
        editor.putInt(POPUP_BANNER_CHOICE,cnt);
        editor.apply();

        //指定順にリソース指定
        int resId;
        switch (cnt){
            case 0:
                resId=R.drawable.popup_bnr_emoji;
                break;
            case 1:
                resId=R.drawable.popup_bnr_nasio;
                break;
            default:
                resId=R.drawable.popup_bnr_shuwa;
                break;
        }
        return resId;
    }

}
