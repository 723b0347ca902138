/*
 * Dialog for one asset, named by the "fileName" argument. The first button copies that asset into
 * the stamp folder, and once the copy exists the same button sends it to LINE. onCreateDialog
 * wires the buttons and the rotating popup banner, download checks the permission and does the
 * copy, ChangeToLineBtn swaps the button's image and click handler, and sendLine builds the share
 * intent. The host activity must implement NoticeDialogListener, which onAttach checks, and banner
 * taps are handed to it.
 */
package jp.ralriren.android.DecoreDxStampGP;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

//ダウンロード・LINE送信用ダイアログ
public class DialogDLFragment extends DialogFragment{
    public final String LOG_TAG="test";         //ログ用のタグ

    /* The activity */
    NoticeDialogListener mListener;

    //ここにダイアログに渡すイベント受け取り用interfaceを作成
    public interface NoticeDialogListener {
        public void onDownloadBtnClick(DialogFragment dialog);
        public void onClickPopupBanner(DialogFragment dialog);
    }

    //ストレージアクセス要求用の定数
    final int REQUEST_CODE_PERMISSION = 1;

    //アタッチする処理
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 親のActivity に実装されていない場合にClassCastException
        try {
            // Fails early with a clearer message when the host lacks the interface, so the banner
            // listener can call mListener without checking.
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    //ダイアログを作成する処理
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // レイアウトして、dialogにセット
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.download_dialog, null);

        //ダウンロードボタン
        dialogView.findViewById(R.id.btnDL).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // download returns false when it had to ask for permission, so on a first
                        // tap the request is all that happens and the user has to tap again once
                        // it is granted.
                        if(download(getArguments().getString("fileName"))){ //ダウンロードが成功した時
                            //ダウンロード確認ダイアログ表示
                            DialogFragment dialogOK=new DialogOKFragment();
                            // Shown through the child fragment manager, so the confirmation
                            // belongs to this dialog.
                            dialogOK.show(getChildFragmentManager(), "refresh");

                            ImageView btn=dialogView.findViewById(R.id.btnDL);
                            ChangeToLineBtn(btn);   //ダウンロード完了したのでボタンをラインにチェンジ
                        }

                    }
                });

        //キャンセルボタン
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        //バナー
        ImageView imageView1=dialogView.findViewById(R.id.bannerNashio);
        // Building the dialog advances the popup rotation, and the activity's banner handler reads
        // that same stored index to choose which page to open.
        imageView1.setImageResource(Common.getNextPopupResourceId(getContext()));
        dialogView.findViewById(R.id.bannerNashio).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //担当画面にバナークリック処理を依頼
                        mListener.onClickPopupBanner(DialogDLFragment.this);
                    }
                });

        builder.setView(dialogView);
        // create dialog
        Dialog dialog = builder.create();
        // Transparent window background, so only the inflated layout's own images show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //ダウンロード済みのファイルの場合はラインボタンを表示
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            List<String> fileList=Common.getStorageFileList();
            if(fileList!=null && fileList.contains(getArguments().getString("fileName"))){
                ImageView btn=dialogView.findViewById(R.id.btnDL);
                ChangeToLineBtn(btn);
            }
        }

        return dialog;
    }

    //ラインボタンに変更
    private void ChangeToLineBtn(ImageView btn){
        //ダウンロード完了したのでボタンをラインにチェンジ
        btn.setImageResource(R.drawable.btn_line);

        //ラインボタン押下処理
        btn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //LINE送信処理へ
                        sendLine(Common.getAlbumStorageDir("stamp")+ File.separator+getArguments().getString("fileName"));
                        //LINE画面に移ったのでダイアログ不要
                        dismiss();
                    }
                });
    }

    //パーミッションリクエストの結果に関する処理
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION: {
                // ユーザーから特権を受け取った時の処理
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // ユーザーの許可が得られなかった場合の処理
                Toast.makeText(getContext(), "パーミッションが許可されていません。", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    //パーミッションを確認し、アセットのファイルをストレージに保存する
    public boolean download(String fileName){
        Log.d(LOG_TAG, "fileName="+fileName);
        boolean flg;
        //マシュマロ以降
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is the fragment's requestPermissions, so the result comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION);
            flg=false;
        } else {
            // Storage must be mounted read-write (MEDIA_MOUNTED); missing or read-only storage
            // shows a toast and returns false.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Toast.makeText(getContext(), "ファイルを保存できません", Toast.LENGTH_SHORT).show();
                flg=false;
            }else{ // 許可済みの場合
                AssetManager as;
                InputStream is = null;
                FileOutputStream fileOutput = null;
                try {
                    as = getResources().getAssets();
                    is = as.open(fileName);
                    DataInputStream in = new DataInputStream(is);
                    String path = Common.getAlbumStorageDir("stamp")+File.separator+fileName;
                    Log.d(LOG_TAG, "path = " + path);
                    fileOutput = new FileOutputStream(path);
                    DataOutputStream out = new DataOutputStream(fileOutput);
                    // Copies in 4096-byte chunks until read returns -1; each write uses readByte,
                    // so a short last chunk writes only the bytes read.
                    byte[] buffer = new byte[4096];
                    int readByte;
                    while((readByte = in.read(buffer)) != -1){
                        out.write(buffer, 0, readByte);
                    }
                    in.close();
                    fileOutput.close();
                    out.close();
                    String[] paths = { path };
                    // Registers the new file with the media library so gallery apps can find it;
                    // the scan runs in the background with no callback.
                    MediaScannerConnection.scanFile(getContext(), paths, null, null); //メディアライブラリにファイルを登録

                    flg=true;
                } catch (IOException e) {
                    e.printStackTrace();
                    flg=false;
                    // Closes what was opened before the failure; closing a closed stream does nothing.
                    try { if (is != null) is.close(); } catch (IOException ignored) { }
                    try { if (fileOutput != null) fileOutput.close(); } catch (IOException ignored) { }
                }
            }
        }
        return flg;
    }

    //LINEで送信する処理
    public boolean sendLine(String filePath){
        Log.d(LOG_TAG, "sendLine():"+filePath);
        // Aimed straight at the LINE package, so no chooser appears. If that app is missing,
        // startActivity throws ActivityNotFoundException, which is handled below.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setPackage("jp.naver.line.android");
        intent.setType("image/*");
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if(extension != null) {
            Log.d(LOG_TAG, "MineType: "+MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        }

        // The file is shared as a FileProvider content URI. The authority is the package name plus
        // ".provider" and has to match the provider the app declares, and the read-grant flag set
        // above lets the receiving app open it.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM,uri);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "LINEアプリが起動できません", Toast.LENGTH_SHORT).show();
        }
        // Returns true in every case, including when LINE could not be started.
        return true;
    }
}
