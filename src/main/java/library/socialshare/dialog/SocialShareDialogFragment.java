/*
 * Shows the compose dialog for a social post: an editable message, an optional length limit with a
 * live remaining count, a thumbnail and a photo count. getInstance puts the request code and
 * entity in the arguments, and build reads them to assemble the view. The post button hides the
 * keyboard, hands the text to an ISocialShareDialogListener, then dismisses. Listener lookups use
 * the target fragment when one is set, otherwise the activity. onActivityCreated sets the width
 * and chains dismissal to the caller's OnDismissListener.
 */
package library.socialshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

import java.util.Locale;

import library.socialshare.R;
import library.socialshare.entity.SocialShareEntity;
import library.socialshare.util.Utils;

/**
 * SNSへのシェア時に表示するダイアログクラス
 */
public class SocialShareDialogFragment extends SimpleDialogFragment {

    private static final String BUNDLE_KEY_REQUEST_CODE = "BUNDLE_KEY_REQUEST_CODE";

    /**
     * ダイアログインタンスの作成
     * 
     * @param targetFragment  ダイアログ呼び出し元Fragment
     * @param requestCode ダイアログのRequest Code
     * @param entity ソーシャル投稿用データ
     */
    public static SocialShareDialogFragment getInstance(
            Fragment targetFragment,
            int requestCode,
            SocialShareEntity entity
    ) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_REQUEST_CODE, requestCode);
        // This literal key is read again in build, so both places must stay in step.
        args.putParcelable("BUNDLE_KEY_ENTITY", entity);
        SocialShareDialogFragment dialog = new SocialShareDialogFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(targetFragment, requestCode);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored instance dismisses itself at once rather than showing again.
        if (savedInstanceState != null) {
            dismiss();
        } else {
            // 画面サイズは画面の95%まで
            Dialog dialog = getDialog();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Width is 95% of the screen width, for example 1080 px gives 1026 px.
            params.width = (int) (Utils.getScreenSize(getActivity().getApplicationContext()).x * 0.95);
            dialog.getWindow().setAttributes(params);
            // Calls the fragment's own onDismiss first so its normal teardown still runs, then
            // forwards to the caller's listener.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    SocialShareDialogFragment.this.onDismiss(d);
                    final DialogInterface.OnDismissListener listener = getDismissListener();
                    if (listener != null) {
                        listener.onDismiss(d);
                    }
                }
            });
        }
    }

    /**
     * Builderにより設定されたリスナーオブジェクトを取得する（未定義の場合null）
     * 
     * @return 呼び出し時にセットされたリスナー
     */
    protected ISocialShareDialogListener getListener() {
        // When a target fragment is set but does not implement the interface, the activity is not
        // tried and null is returned; the two lookups below follow the same rule.
        final Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            if (targetFragment instanceof ISocialShareDialogListener) {
                return (ISocialShareDialogListener) targetFragment;
            }
        } else {
            if (getActivity() instanceof ISocialShareDialogListener) {
                return (ISocialShareDialogListener) getActivity();
            }
        }
        return null;
    }

    /**
     * Builderにより設定されたキャンセルリスナーオブジェクトを取得する（未定義の場合null）
     * 
     * @return 呼び出し時にセットされたリスナー
     */
    protected ISimpleDialogCancelListener getCancelListener() {
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof ISimpleDialogCancelListener) {
                return (ISimpleDialogCancelListener) targetFragment;
            }
        } else {
            if (getActivity() instanceof ISimpleDialogCancelListener) {
                return (ISimpleDialogCancelListener) getActivity();
            }
        }
        return null;
    }


    /**
     * 呼び出し元に実装されたダイアログ終了リスナーを取得する（未定義の場合null）
     * 
     * @return 呼び出し元のリスナー
     */
    protected DialogInterface.OnDismissListener getDismissListener() {
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof DialogInterface.OnDismissListener) {
                return (DialogInterface.OnDismissListener) targetFragment;
            }
        } else {
            if (getActivity() instanceof DialogInterface.OnDismissListener) {
                return (DialogInterface.OnDismissListener) getActivity();
            }
        }
        return null;
    }


    /*
     * (非 Javadoc)
     * @see
     * com.avast.android.dialogs.fragment.SimpleDialogFragment#build(com.avast.android.dialogs.core
     * .BaseDialogFragment. Builder)
     */
    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final SocialShareEntity entity =
            (SocialShareEntity) getArguments().getParcelable("BUNDLE_KEY_ENTITY");
        final View detail =
            getActivity().getLayoutInflater().inflate(R.layout.socialshare_dialog_social_share, null);
        final EditText myMessage = (EditText) detail.findViewById(R.id.myMessage);

        // プレースホルダは初期表示用のテキストボックス
        if (!TextUtils.isEmpty(entity.placeHolder)) {
            myMessage.setText(entity.placeHolder);
        }

        // 残り文字数の表示
        final TextView myLength = (TextView) detail.findViewById(R.id.myLength);
        // A maxLength of zero or less turns off both the filter and the counter.
        if (entity.maxLength > 0) {
            // 入力の文字数の制限を行う
            myMessage.setFilters(new InputFilter[] {
                new MaxLengthFilter(entity.maxLength)
            });
            // 残り文字数の計算と表示
            myMessage.addTextChangedListener(new MaxLengthTextWatcher(myLength, entity.maxLength));

            // 初期表示の表示を計算
            int length = (TextUtils.isEmpty(entity.placeHolder)) ? 0 : entity.placeHolder.length();
            // The placeholder was set before the watcher was attached, so the first count is
            // computed here: maxLength 140 with a 20-character placeholder shows 120.
            myLength.setText(String.valueOf(entity.maxLength - length));

        } else {
            // 最大文字数が指定されていない場合は表示しない
            myLength.setVisibility(View.GONE);
        }

        final TextView imageLength = (TextView) detail.findViewById(R.id.imageLength);

        final ImageView imageView = (ImageView) detail.findViewById(R.id.myThumb);
        // The count text is set first because imageSet may then hide the count view when no image
        // loads.
        setImageLength(entity, imageLength);
        imageSet(entity, imageView, imageLength);

        builder.setTitle(entity.title);
        builder.setView(detail);
        // 投稿ボタンの処理
        builder.setPositiveButton(entity.positiveButtonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //キーボードを閉じる
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(myMessage.getWindowToken(), 0);

                // ボタンイベントの処理はすべてターゲットフラグメントに委譲します
                final ISocialShareDialogListener listener = getListener();
                if (listener != null) {
                    // The message is read at click time, so it includes every edit the filter
                    // allowed.
                    listener.onPostButtonClicked(getRequestCode(), myMessage.getText().toString());
                }
                // The dialog closes even when no listener was found.
                SocialShareDialogFragment.this.dismiss();
            }
        });

        return builder;
    }

    /**
     * 画像セットする
     * @param entity
     * @param thumb
     */
    private void imageSet(SocialShareEntity entity ,ImageView thumb, TextView imageLengthView) {

        // Returns early only when all three arguments are null.
        if (entity == null && thumb == null && imageLengthView == null) {
            return;
        }

        Bitmap bitmap = null;

        // Priority is the single uri, then the first entry of uriList, then a video thumbnail.
        if (entity.uri != null) {
            bitmap = Utils.getBitmap(getActivity().getApplicationContext(), entity.uri);
        } else if (entity.uriList != null && !entity.uriList.isEmpty())  {
            bitmap = Utils.getBitmap(getActivity().getApplicationContext(), entity.uriList.get(0));
        } else if (entity.videoUri != null) {

            bitmap = ThumbnailUtils.createVideoThumbnail(entity.videoUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
            imageLengthView.setVisibility(View.VISIBLE);
        }

        // Without a bitmap, both the thumbnail and the count are hidden.
        if (bitmap != null) {
            thumb.setImageBitmap(bitmap);
        } else {
            thumb.setVisibility(View.GONE);
            imageLengthView.setVisibility(View.GONE);
        }
    }

    /**
     * 画像の枚数を表示する
     * @param entity
     * @param imageView
     */
    private void setImageLength(SocialShareEntity entity, TextView imageView) {

        if (entity == null && imageView == null) {
            return;
        }

        // The count is the list size plus a suffix from resources; the singular suffix is used
        // only for one photo with isEnglish true. For example, three URIs show "3" followed by the
        // photo_count string.
        if (entity.uriList != null && !entity.uriList.isEmpty())  {
            if (entity.uriList.size() > 1) {
                imageView.setText(entity.uriList.size() + getString(R.string.socialshare_photo_count));
            } else {
                if (entity.uriList.size() == 1 && isEnglish()) {
                    imageView.setText(entity.uriList.size() + getString(R.string.socialshare_photo_count_single));
                } else  {
                    imageView.setText(entity.uriList.size() + getString(R.string.socialshare_photo_count));
                }
            }
        } else if( entity.uri != null) {
            if (isEnglish()) {
                imageView.setText("1" + getString(R.string.socialshare_photo_count_single));
            } else  {
                imageView.setText("1" + getString(R.string.socialshare_photo_count));
            }
        }
    }


    /*
     * (非 Javadoc)
     * @see
     * com.avast.android.dialogs.fragment.SimpleDialogFragment#onCancel(android.content.DialogInterface
     * )
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Builderにより設定されたキャンセルリスナーを呼び出します
        final ISimpleDialogCancelListener listener = getCancelListener();
        // Tells the caller about the cancel using the request code stored in the arguments.
        if (listener != null) {
            listener.onCancelled(getRequestCode());
        }
    }

    private int getRequestCode() {
        return getArguments().getInt(BUNDLE_KEY_REQUEST_CODE);
    }

    /**
     * SNSへのイベントを通知するリスナー
     */
    public static interface ISocialShareDialogListener {
        public void onPostButtonClicked(int requestCode, String shareText);

    }

    /**
     * 最大文字数指定のフィルター
     */
    private static class MaxLengthFilter implements InputFilter {
        private int maxLength;

        public MaxLengthFilter(int maxLength) {

            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
            // 変更後に生成される文字列
            String dstStr = dest.toString();
            // Builds the text as it would be after the edit: dest with the range dstart..dend
            // replaced by source.
            String resultStr = dstStr.substring(0, dstart) + source + dstStr.substring(dend);

            if (resultStr.length() > maxLength) {
                // 無視する文字数（入力された文字数）
                String srcStr = source.toString();
                // With maxLength 10, "abcdefgh" plus "xyz" typed at the end gives 11 characters,
                // so ignoreNum is 1 and "xy" is kept.
                int ignoreNum = resultStr.length() - maxLength;

                if (TextUtils.isEmpty(srcStr)) {
                    // An empty source, such as a deletion, is passed through as empty.
                    return "";
                }

                // 文字列を無視する文字数分切り取る
                return srcStr.substring(0, Math.max(0, srcStr.length() - ignoreNum));
            }
            // Returning the source unchanged accepts the edit as typed.
            return source;
        }
    }

    /**
     * 残り文字数表示の制御クラス
     */
    private static class MaxLengthTextWatcher implements TextWatcher {

        private TextView lengthView;
        private int maxLength;

        public MaxLengthTextWatcher(TextView lengthView, int maxLength) {
            this.lengthView = lengthView;
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable s) {

            String myLengthText = s.toString();
            // 文字数の残りを計算して表示
            int viewLength = maxLength - myLengthText.length();
            lengthView.setText(String.valueOf(viewLength));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * 端末の言語設定が　英語かどうか
     * @return true:英語｜false:その他
     */
    public static boolean isEnglish(){
        // Compares full locales, so only the exact Japan, Korea, China and Taiwan locales count as
        // non-English; a bare Japanese locale without a country returns true.
        Locale locale = Locale.getDefault();
        return !locale.equals(Locale.JAPAN)
                && !locale.equals(Locale.KOREA)
                && !locale.equals(Locale.CHINA)
                && !locale.equals(Locale.TAIWAN);
    }
}
