package jp.ralriren.android.DecoreDxStampGP;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

//ダウンロード完了ダイアログ
public class DialogOKFragment extends DialogFragment {

    //ダイアログを作成する処理
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("ダウンロードが完了しました。");
        // OK closes the dialog: AlertDialog dismisses itself when one of its buttons is pressed.
        builder.setPositiveButton("OK", null);
        return builder.create();
    }
}
