/*
 * Runs the new-advert wizard as a sequence of SubmitField steps held in mForm, each shown inside a
 * fresh SubmitFragment. __Index seeds the form with a section field and shows it; fields append
 * later steps and advance through goNext. changeStep is the path for moving between steps: it asks
 * the current field's onHide whether it may leave, moves the form pointer, swaps the fragment and
 * calls the new field's onShow. Back closes the menu first, then lets the field consume it,
 * cancels the registered task and steps back, leaving the activity only when no step back is
 * possible.
 */
package com.dalmeria.halooglasi.submit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.OrderedArray;

public class SubmitActivity extends AppActivity {
    public static final int FIELD_NEXT = 1;
    public static final int FIELD_PREVIOUS = -1;
    public static final int GALLERY_CAMERA = 100;
    public static final int GALLERY_BROWSE = 200;

    /**
     * Static and shared with the fields through getForm; its pointer marks the step currently on
     * screen.
     */
    private static OrderedArray<SubmitField> mForm;
    private SubmitFragment mActiveFragment;
    private RemoteAsyncTask<Object, Object> mRunningTask;

    public void __Index() {
        setContentView(R.layout.submit__index);

        hideView(R.id.ac_add);
        showView(R.id.ac_close);

        onClick(R.id.ac_close, new View.OnClickListener() {
            public void onClick(View v) {
                showCloseDialog();
            }
        });

        mForm = new OrderedArray<SubmitField>();
        mForm.push(new SubmitField_Section(this, null));

        // The first step is shown without animation and without an onHide check, since no field is
        // on screen yet.
        changeStep(FIELD_NEXT, false);

        onClick(R.id.btn_next, new View.OnClickListener() {
            public void onClick(View button) {
                changeStep(FIELD_NEXT, true);
            }
        });

        onClick(R.id.btn_prev, new View.OnClickListener() {
            public void onClick(View button) {
                if (mForm.getPointerPosition() > 0)
                    changeStep(FIELD_PREVIOUS, true);
            }
        });
    }

    protected void showCloseDialog() {
        new HaloDialog(this, R.string.are_you_sure_title, getString(R.string.are_you_sure_you_want_to_cancel_new_advert), false, true, null).addButton(R.string.no, new HaloDialog.OnClickListener() {
            public void onClick(Dialog dialog, View button) {
                dialog.dismiss();
            }
        }).addButton(R.string.yes, new HaloDialog.OnClickListener() {
            public void onClick(Dialog dialog, View button) {
                dialog.dismiss();
                finish();
            }
        });
    }

    public void showHelpDialog(String title, String message) {
        // show() runs before setContentView so the dialog installs its own layout first and the
        // custom view then replaces it.
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.show();

        View dialog_view = View.inflate(this, R.layout.popup__favorite_edit, null);

        ((TextView) dialog_view.findViewById(R.id.header_title)).setText(title);
        ((TextView) dialog_view.findViewById(R.id.message)).setText(message);
        alert.setContentView(dialog_view);

        // The layout's delete button is relabelled as the single button that closes the dialog,
        // and its cancel button is hidden.
        Button btn_yes = (Button) dialog_view.findViewById(R.id.btn_popup_delete);
        btn_yes.setText("Zatvori");
        Button btn_no = (Button) dialog_view.findViewById(R.id.btn_popup_cancel);
        hideView(btn_no);

        btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    public boolean changeStep(int direction, boolean animate) {
        // At the first step there is nothing to go back to; returning false lets onBackPressed
        // fall through to the default behaviour.
        if (mForm.getPointerPosition() == 0 && direction == FIELD_PREVIOUS)
            return false;

        try {
            // A negative pointer means no field has been shown yet. Non-animated calls also skip
            // onHide, so a field can refuse to leave only on animated moves.
            if (!animate || mForm.getPointerPosition() < 0 || mForm.get().onHide(mActiveFragment, direction)) {
                int animIn, animOut;

                final SubmitField field;

                if (direction == FIELD_NEXT) {
                    animIn = R.anim.fragment_next_in;
                    animOut = R.anim.fragment_next_out;
                    field = mForm.next();
                } else {
                    animIn = R.anim.fragment_prev_in;
                    animOut = R.anim.fragment_prev_out;
                    field = mForm.prev();
                }

                final SubmitFragment fragment = new SubmitFragment(field);
                mActiveFragment = fragment;

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                if (animate)
                    ft.setCustomAnimations(animIn, animOut);

                ft.replace(R.id.panelsWrapper, fragment);
                ft.commit();
                // Runs the replace now so the fragment is attached before the field's onShow fills
                // it.
                fm.executePendingTransactions();

                fragment.setTryAgainListener(new TryAgainListener() {
                    public void tryAgain() {
                        field.onShow(fragment);
                    }
                });

                // The preloader stays until the field hides it, and the try-again listener reruns
                // onShow on the same field.
                fragment.showPreloader(R.string.please_wait___);
                field.onShow(fragment);

                if (mForm.getPointerPosition() == 0)
                    animateOut(R.id.btn_prev, R.anim.fade_out);
                else
                    animateIn(R.id.btn_prev, R.anim.fade_in);

                // Next fades out on the last step and is not faded back in here, so fields bring
                // it back with enableNextButton.
                if (mForm.getPointerPosition() >= mForm.size() - 1)
                    animateOut(R.id.btn_next, R.anim.fade_out);


                hideKeyboard();
            } else
                return false;
        } catch (Exception e) {
            // Any failure, including one from a field's onHide or onShow, reports false, which
            // onBackPressed treats as being unable to step back.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public OrderedArray<SubmitField> getForm() {
        return mForm;
    }

    public void goNext() {
        changeStep(FIELD_NEXT, true);
    }

    public void goPrev() {
        changeStep(FIELD_PREVIOUS, true);
    }

    /**
     * Returns its argument so a caller can chain execute(); the stored task is the one cancelled
     * on Back.
     */
    public RemoteAsyncTask setRunningTask(RemoteAsyncTask runningTask) {
        mRunningTask = runningTask;
        return runningTask;
    }

    @Override
    public void onBackPressed() {
        if (findViewById(R.id.global_menu_container) != null && findViewById(R.id.global_menu_container).getVisibility() == View.VISIBLE) {
            toggleMenu(false, false);
        } else {
            try {
                // A field returning true has handled Back itself, and the step stays where it is.
                if (mForm.get().onBackPressed()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mRunningTask != null) {
                mRunningTask.cancel(true);
            }

            if (!changeStep(FIELD_PREVIOUS, true)) {
                super.onBackPressed();
            }
        }
    }
}
