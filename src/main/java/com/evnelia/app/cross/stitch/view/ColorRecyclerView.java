/*
 * A color palette that shows as either a horizontal strip (smart mode, through LinearAdapter) or a
 * vertical grid (through GridAdapter). It reads one of two data models: parallel arrays plus
 * colorList when newMode is false, or a StitchPiece array when newMode is true. An initView
 * overload must run first, because init builds both adapter and layout-manager pairs and attaches
 * the one that smartMode picks. In the strip, adapter positions 0 and 1 are a spacer and a lock
 * button, so strip slot i sits at adapter position i + 2. In newMode the grid skips pieceArray[0],
 * so grid position p shows piece p + 1. Taps go out through the CharSelectListener.
 */
package com.evnelia.app.cross.stitch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.creative.cross.stitch.relaxing.game.cn.R;
import com.evnelia.app.cross.stitch.ad.CharSelectListener;
import com.evnelia.app.cross.stitch.bean.PieceChange;
import com.evnelia.app.cross.stitch.bean.StitchPiece;
import com.evnelia.app.cross.stitch.kotlin.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ColorRecyclerView extends RecyclerView {

    /**
     * Decoded once in the constructor and handed to every ColorBallView that either adapter
     * creates.
     */
    private final Bitmap yesBitmap;
    private final Bitmap protectBitmap;
    private final Bitmap baseBitmap;

    private CharSelectListener mOnColorSelectedListener;

    /**
     * colors, selected, colorList, finishes and protectes are read only when newMode is false;
     * colorList lists the color indexes the strip shows, in order.
     */
    private int[]     colors;
    private int       selected;
    private List<Character> colorList;
    private int       itemWidth;
    private int       spanCount;
    private boolean[] finishes;
    private boolean[] protectes;
    private int       padding;
    /**
     * The ball currently drawn as selected; a tap clears its state before moving the highlight to
     * the tapped ball.
     */
    private ColorBallView selectedView;

    private GridLayoutManager mGridLayoutManager;
    private SpaceItem mSpaceItem;
    private ColorRecyclerView.LinearAdapter mLinearAdapter;
    private ColorRecyclerView.GridAdapter mGridAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private boolean smartMode;

    /**
     * Set by the initView overloads and decides which data model every adapter, lookup and
     * decoration reads.
     */
    private boolean newMode = false;
    /**
     * Indexes into pieceArray whose piece reports isSmartVisible, in array order; these are the
     * strip's color items in newMode.
     */
    private ArrayList<Integer> smartList = new ArrayList<>();
    private StitchPiece[] pieceArray;

    public ColorRecyclerView(Context context) {
        this(context, null);
    }

    public ColorRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOverScrollMode(OVER_SCROLL_NEVER);
        yesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_done);
        protectBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_protect_fill);
        baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_op_colorball);

    }

    /**
     * Builds both pairs so that switchMode can swap them later, but attaches only the pair that
     * matches smartMode. The grid manager takes spanCount, so initView must set it before this
     * call. The one SpaceItem serves both layouts because it reads smartMode each time it computes
     * offsets.
     */
    private void init() {

        mLinearLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mLinearAdapter = new LinearAdapter();
        if (smartMode) {
            setLayoutManager(mLinearLayoutManager);
            setAdapter(mLinearAdapter);
        }

        mGridLayoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
        mGridAdapter = new GridAdapter();
        mSpaceItem = new SpaceItem();

        if (!smartMode) {
            setLayoutManager(mGridLayoutManager);
            setAdapter(mGridAdapter);
        }

        addItemDecoration(mSpaceItem);
    }

    /**
     * Acts only when the smart-mode setting is on. If the rebuilt list is non-empty and none of
     * its pieces is selected, the listener is asked to select the first visible piece, so a filled
     * strip always has a selection. The listener must therefore already be set.
     */
    private void updateSmartDataSet() {
        if (AppSettings.INSTANCE.getSmartMode().getValue()) {
            updateSmartList();
            mLinearAdapter.notifyDataSetChanged();
            boolean selectedVisible = false;
            for (int index : smartList) {
                if (pieceArray[index].isSelected()) {
                    selectedVisible = true;
                    break;
                }
            }
            if (smartList.size() > 0 && !selectedVisible) {
                mOnColorSelectedListener.onSelectedCharAtPosition(smartList.get(0));

            }
        }
    }

    private void updateSmartList() {
        // Outside newMode, or with the setting off, smartList keeps its old contents.
        if (AppSettings.INSTANCE.getSmartMode().getValue() && newMode) {
            smartList.clear();
            for (int i = 0; i < pieceArray.length; i++) {
                if (pieceArray[i].isSmartVisible()) {
                    smartList.add(i);
                }
            }
        }
    }


    /**
     * Maps a color or piece index to its attached child view, or returns null. getChildAt counts
     * only attached children, so the first visible adapter position is subtracted.
     */
    public View getChildViewAt(int index) {
        if (smartMode) {
            if (newMode) {
                // Example: smartList [3, 7, 9], index 7, first visible position 0: slot i is 1,
                // plus 2 for the spacer and lock gives child 3. An index that is not in the list
                // returns null.
                for (int i = 0; i < smartList.size(); i++) {
                    if (index == smartList.get(i)) {
                        return super.getChildAt(i - mLinearLayoutManager.findFirstVisibleItemPosition() + 2);
                    }
                }
            } else {
                for (int i = 0; i < colorList.size(); i++) {
                    if (index == colorList.get(i)) {
                        return super.getChildAt(i - mLinearLayoutManager.findFirstVisibleItemPosition() + 2);
                    }
                }
            }
            return null;
        } else {
            // In newMode, piece index 5 sits at grid position 4; with first visible position 2,
            // this gives child 2.
            return super.getChildAt((newMode ? index - 1 : index) - mGridLayoutManager.findFirstVisibleItemPosition());
        }
    }


    /**
     * Old-model setup. finishSpanCount becomes the grid's column count.
     */
    public void initView(int finishSpanCount, int[] colors, List<Character> colorList, boolean[] finishes, boolean[] protectes, int itemWidth, int padding) {
        smartMode = AppSettings.INSTANCE.getSmartMode().getValue();
        this.finishes = finishes;
        this.protectes = protectes;
        this.itemWidth = itemWidth;
        this.spanCount = finishSpanCount;
        this.colorList = colorList;
        this.padding = padding;
        this.colors = colors;
        newMode = false;
        init();
    }


    /**
     * Piece-model setup. After attaching, it syncs the strip and may trigger an initial selection
     * through the listener.
     */
    public void initView(int finishSpanCount, StitchPiece[] pieceArray, int itemWidth, int padding) {
        smartMode = AppSettings.INSTANCE.getSmartMode().getValue();
        this.itemWidth = itemWidth;
        this.spanCount = finishSpanCount;
        this.pieceArray = pieceArray;
        this.padding = padding;
        newMode = true;
        init();
        updateSmartDataSet();
    }

    /**
     * Old-model strip update. Each change's start is shifted by 2 past the spacer and lock items.
     * When needScroll2Character is true, the first listed color becomes selected and position 2
     * (the first ball) is rebound, so colorList must then be non-empty.
     */
    public void onShowPiecesChange(List<PieceChange> piecesChange, ArrayList<Character> colorList, boolean needScroll2Character) {
        this.colorList = colorList;
        if (needScroll2Character) this.selected = colorList.get(0);
        for (int i = 0; i < piecesChange.size(); i++) {
            PieceChange pieceChange = piecesChange.get(i);
            if (pieceChange.isInsert()) {
                mLinearAdapter.notifyItemRangeInserted(pieceChange.getStart() + 2, pieceChange.getCount());
            } else {
                mLinearAdapter.notifyItemRangeRemoved(pieceChange.getStart() + 2, pieceChange.getCount());
            }
        }
        if (needScroll2Character) {
            mLinearAdapter.notifyItemChanged(2);
        }
    }

    public void setOnColorSelectedListener(CharSelectListener onColorSelectedListener) {
        this.mOnColorSelectedListener = onColorSelectedListener;
    }

    /**
     * In newMode, selection state lives in the pieces, so pos is ignored and the active adapter
     * rebinds everything. In the old model, pos is stored, and the value 100 also clears and
     * forgets the highlighted ball.
     */
    public void setSelectedPos(int pos) {
        if (newMode) {
            if (smartMode)
                mLinearAdapter.notifyDataSetChanged();
            else
                mGridAdapter.notifyDataSetChanged();
        } else {
            selected = pos;
            if (pos == 100&&selectedView!=null) {
                selectedView.setSelected(false);
                selectedView = null;
            }
        }
    }


    public void switchMode(boolean smartMode) {
        this.smartMode = smartMode;
        // smartList is refreshed before the strip adapter is attached, so its item count matches
        // the current visibility.
        if (smartMode) {
            updateSmartList();
            setAdapter(mLinearAdapter);
            setLayoutManager(mLinearLayoutManager);
        } else {
            setAdapter(mGridAdapter);
            setLayoutManager(mGridLayoutManager);
        }

    }

    public void updateItem(int pos) {
        if (newMode) {
            if (smartMode) {
                // smart mode
                if (pos == -1) {
                    mLinearAdapter.notifyItemChanged(1);
                } else {
                    for (int i = 0; i < smartList.size(); i++) {
                        if (pos == smartList.get(i)) {
                            // Every strip slot that holds pos is rebound, shifted by 2 for the two
                            // leading items.
                            mLinearAdapter.notifyItemChanged(i + 2);
                        }
                    }
                }
            } else {
                // grid mode
                mGridAdapter.notifyItemChanged(pos - 1);
            }
        }
        else {
            if (smartMode) {
                // smart mode
                for (int i = 0; i < colorList.size(); i++) {
                    if (pos == colorList.get(i)) {
                        mLinearAdapter.notifyItemChanged(i + 2);
                    }
                }
            } else {
                // grid mode
                mGridAdapter.notifyItemChanged(pos);
            }
        }
    }

    public void updateUI() {
        if (smartMode) {
            mLinearAdapter.notifyDataSetChanged();
        } else {
            mGridAdapter.notifyDataSetChanged();
        }
    }


    public void visiblePiecesChange(List<PieceChange> pointPieces) {
        // Returns early until an initView has built the adapters.
        if (mLinearAdapter == null) return;
        updateSmartList();
        // Selection visibility is checked against the rebuilt list. This decides below whether the
        // first visible piece must be selected.
        boolean selectedVisible = false;
        for (int index : smartList) {
            if (pieceArray[index].isSelected()) {
                selectedVisible = true;
                break;
            }
        }
        for (int i = 0; i < pointPieces.size(); i++) {
            PieceChange pieceChange = pointPieces.get(i);
            if (pieceChange.isInsert()) {
                mLinearAdapter.notifyItemRangeInserted(pieceChange.getStart() + 2, pieceChange.getCount());
            } else {
                mLinearAdapter.notifyItemRangeRemoved(pieceChange.getStart() + 2, pieceChange.getCount());
            }
        }
        // A full refresh follows the range notifications, so every bound ball also picks up
        // changed piece state.
        mLinearAdapter.notifyDataSetChanged();
        if (smartList.size() > 0 && !selectedVisible) {
            mOnColorSelectedListener.onSelectedCharAtPosition(smartList.get(0));
        }
    }


    private class GridAdapter extends Adapter<ColorRecyclerView.ColorViewHolder> {

        @Override
        public void onBindViewHolder(ColorRecyclerView.ColorViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public ColorRecyclerView.ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ColorRecyclerView.ColorViewHolder(new ColorBallView(ColorRecyclerView.this.getContext(), baseBitmap, yesBitmap, protectBitmap, itemWidth), false);
        }

        @Override
        public int getItemCount() {
            // pieceArray[0] is never shown in the grid, so its count is one less than the array
            // length.
            return newMode ?pieceArray.length-1:colors.length;
        }

    }

    private class LinearAdapter extends Adapter {
        /**
         * Sends -1 to the listener, then mirrors the lock setting in the button's selected state.
         */
        private void onLockClick(ImageView iv, View v) {
            mOnColorSelectedListener.onSelectedCharAtPosition(-1);
            iv.setSelected(AppSettings.INSTANCE.getLockSmartMode().getValue());
        }

        @Override
        public int getItemCount() {
            // The + 2 covers the spacer and the lock button.
            return (newMode ? smartList.size() : colorList.size()) + 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0, the spacer, needs no binding.
            if (position == 1) {
                holder.itemView.setSelected(AppSettings.INSTANCE.getLockSmartMode().getValue());
            } else if (position > 1)
                ((ColorRecyclerView.ColorViewHolder) holder).bind(position - 2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    ImageView imageView = new ImageView(getContext());
                    imageView.setOnClickListener(v -> onLockClick(imageView,v));
                    imageView.setImageResource(R.drawable.selector_control_lock);
                    return new RecyclerView.ViewHolder(imageView) {
                    };
                // 483 is the view type getItemViewType gives every position from 2 up.
                case 483:
                    ColorBallView view = new ColorBallView(ColorRecyclerView.this.getContext(), baseBitmap, yesBitmap, protectBitmap, itemWidth);
                    return new ColorViewHolder(view, true);
                case 0:
                default:
                    View spaceView = new View(getContext());
                    // The spacer is padding wide and 1 pixel high, which sets the strip's leading
                    // gap.
                    spaceView.setLayoutParams(new LayoutParams(padding, 1));
                    return new RecyclerView.ViewHolder(spaceView) {
                    };
            }
        }

        // position 0 is a spacer, position 1 the lock button, the rest are color balls
        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                default:
                    return 483;
            }
        }
    }

    /**
     * linearGrid is true for strip holders, whose position is a slot mapped through smartList or
     * colorList, and false for grid holders.
     */
    private class ColorViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
        private ColorBallView ballView;
        private int           index;
        private boolean       linearGrid;

        public ColorViewHolder(View itemView, boolean linearGrid) {
            super(itemView);
            ballView = (ColorBallView) itemView;
            ballView.setOnClickListener(this);
            this.linearGrid = linearGrid;
        }

        void bind(int position) {
            if (newMode) {
                // Grid position 0 gives piece index 1, which is drawn with char 0. A remaining
                // count of zero or less marks the ball as finished.
                index = linearGrid ? smartList.get(position) : (position + 1);
                StitchPiece piece = pieceArray[index];
                ballView.setData(piece.getColor(), (char) (index - 1), piece.isSelected(), piece.getRemainNum() <= 0, piece.isProtect());
                if (piece.isSelected()) selectedView = ballView;
            } else {
                index = linearGrid ? colorList.get(position) : position;
                ballView.setData(colors[index], (char) index, index == selected, finishes[index], protectes[index]);
                if (index == selected) selectedView = ballView;
            }
        }


        @Override
        public void onClick(View v) {
            // The listener runs first. The highlight moves only if the tapped piece does not
            // report itself selected after that call.
            if (newMode) {
                StitchPiece piece = pieceArray[index];
                mOnColorSelectedListener.onSelectedCharAtPosition(index);
                if (!piece.isSelected()) {
                    if (smartMode) {
                        // In the strip, the ball of the previously selected piece is found by its
                        // slot and cleared, if that ball is attached.
                        for (int i = 0; i < smartList.size(); i++) {
                            if (pieceArray[smartList.get(i)].isSelected()) {
                                View childAt = getChildAt(i - mLinearLayoutManager.findFirstVisibleItemPosition() + 2);
                                if (childAt != null) childAt.setSelected(false);
                                break;
                            }
                        }
                    }
                    ballView.setSelected(true);
                    if (selectedView != null) selectedView.setSelected(false);
                    selectedView =ballView ;
                }
            }
            else {
                // In the old model, a tap on the already-selected ball does nothing. The strip
                // search for the previous ball runs only when selected is below 32.
                if (selected != index) {
                    if (selected < 32) {
                        if (smartMode) {
                            for (int i = 0; i < colorList.size(); i++) {
                                if (colorList.get(i) == selected) {
                                    View childAt = getChildAt(i - mLinearLayoutManager.findFirstVisibleItemPosition() + 2);
                                    if (childAt != null) childAt.setSelected(false);
                                    break;
                                }
                            }
                        }
                    }
                    mOnColorSelectedListener.onSelectedCharAtPosition(index);
                    ballView.setSelected(true);
                    if (selectedView != null) selectedView.setSelected(false);
                    selectedView =ballView ;
                    selected = index;
                }
            }
        }
    }

    /**
     * In the strip, every item except the spacer gets a right gap of 2 * padding. In the grid,
     * every item gets left and right padding, all rows after the first get top padding, and all
     * rows before the last get bottom padding.
     */
    public class SpaceItem extends ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int pos = parent.getChildLayoutPosition(view);
            if (smartMode) {
                outRect.left = 0;
                if (pos != 0) {
                    outRect.right = padding * 2;
                }
            } else {
                if (pos >= spanCount) {
                    outRect.top = padding;
                }
                int last = (newMode?pieceArray.length-1:colors.length)-1;
                // Example: 10 items with spanCount 4 gives last 9; 9 / 4 * 4 = 8, so positions 0
                // to 7 get bottom padding and the last row (8 and 9) does not.
                if (pos < (last / spanCount) * spanCount) {
                    outRect.bottom = padding;
                }
                outRect.left = padding;
                outRect.right = padding;
            }
        }
    }
}
