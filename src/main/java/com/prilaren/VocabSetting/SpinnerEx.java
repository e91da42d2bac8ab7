/*
 * A Spinner that can show its choices in a dialog managed by the hosting Activity instead of the
 * built-in popup. Once setDialogID is given an ID, performClick removes and then shows that
 * Activity dialog. The Activity's onCreateDialog has to pass the ID to createDialog, which builds
 * a single-choice list over the spinner's adapter. Picking a row in that list calls onClick, which
 * updates the selection and dismisses the dialog.
 */
package com.prilaren.VocabSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class SpinnerEx extends Spinner {
    /**
     * -1 means no dialog ID is set, and performClick falls back to the normal Spinner behaviour.
     */
    private int m_nDialogID = -1;
    private String m_sCancel = null;

    public SpinnerEx( Context oContext ) {
        super( oContext );
    }

    public SpinnerEx( Context oContext, AttributeSet oAttribute ) {
        super( oContext, oAttribute );
    }

    public SpinnerEx( Context oContext, AttributeSet oAttribute, int nDefStyle ) {
        super( oContext, oAttribute, nDefStyle );
    }

    public Dialog createDialog(int nID ){
        AlertDialog oDialog = null;

        // Returns null for any other ID, so an Activity can call this for each ID and keep the
        // first non-null dialog.
        if (m_nDialogID != nID) {
            return null;
        };
        final DropDownAdapter oAdapter = new DropDownAdapter(getAdapter());
        final AlertDialog.Builder oBuilder = new AlertDialog.Builder(getContext());
        // Checks the current selection and routes row taps to this view's onClick.
        oBuilder.setSingleChoiceItems( oAdapter,
                                       getSelectedItemPosition(),
                                       this );
        final CharSequence sTitle = getPrompt();
        if (sTitle != null) {
            oBuilder.setTitle( sTitle );
        };
        if ( m_sCancel != null ) {
            // A null listener means the Cancel button only closes the dialog and leaves the
            // selection unchanged.
            oBuilder.setNegativeButton( m_sCancel, null );
        };
        oDialog = oBuilder.create();
        return oDialog;
    }

    public void onClick( DialogInterface oDialogInterface, int whichButton ) {
        // List rows report their position, which is 0 or more, while dialog buttons report
        // negative constants, so only a row tap changes the selection.
        if ( whichButton >= 0 ) {
            setSelection( whichButton );
        };
        oDialogInterface.dismiss();
    }

    public boolean performClick() {
        // The context must be an Activity for these casts. Removing the dialog first makes the
        // next show rebuild it, so the list shows the current adapter and selection.
        if (-1 != m_nDialogID) {
            ((Activity)getContext()).removeDialog(m_nDialogID);
            ((Activity)getContext()).showDialog(m_nDialogID);
        } else {
            super.performClick();
        };
        // Reports the click as handled in both branches.
        return true;
    }

    public void setCancelButtonString(String sCancel) {
        m_sCancel = sCancel;
    }

    public void setDialogID( int nID ) {
        m_nDialogID = nID;
    }

    /**
     * Wraps the spinner's adapter for the dialog list. A null adapter gives an empty list.
     */
    private static class DropDownAdapter implements ListAdapter,
                                                         SpinnerAdapter {
        private SpinnerAdapter mAdapter;

        public DropDownAdapter(SpinnerAdapter adapter) {
            mAdapter = adapter;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return mAdapter == null ? null : mAdapter.getDropDownView(position, convertView, parent);
        }

        public Object getItem(int position) {
            return mAdapter == null ? null : mAdapter.getItem(position);
        }

        public long getItemId(int position) {
            return mAdapter == null ? -1 : mAdapter.getItemId(position);
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are drawn with the drop-down layout so the dialog matches the spinner's popup
            // rows.
            return getDropDownView(position, convertView, parent);
        }

        public int getViewTypeCount() {
            // A single view type matches getItemViewType, which always returns 0.
            return 1;
        }

        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        public boolean isEmpty() {
            return getCount()==0;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(observer);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(observer);
            }
        }
    };
}
