/*
 * Backs a RecyclerView list of editable course rows. Each row shows a 1-based number and up to six
 * numeric EditText fields, and the adapter keeps its own list, filled in the constructor with what
 * copy() returns for each input item. Binding clears a recycled holder's listeners, writes the
 * item's values into the fields, then attaches new listeners that write typed values back into
 * that same item and clear other rows' selection when a row is selected. displayMode chooses which
 * fields are visible and, in mode 2, makes typing in the first field also fill the third. Callers
 * insert, remove, read back and query selection through the public methods, which send the
 * matching RecyclerView notifications.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.InputCourseData;

import java.util.LinkedList;
import java.util.List;

public class CoursesNewAdapter extends RecyclerView.Adapter<CoursesNewAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Adapter-owned rows. Every edit, insert, removal and selection change is applied here, and
     * the listeners mutate these elements directly.
     */
    private List<InputCourseData> arrayList;
    /**
     * Visibility mode read by updateVisibility and, at typing time, by the et1 watcher: 0, 1 and 2
     * are handled, and any other value leaves field visibility as it was last set.
     */
    private int displayMode;

    private static final String TAG = "CoursesNewAdapter";


    /**
     * Stores copy() of each element rather than the caller's objects. The loop dereferences list,
     * so a null list throws.
     */
    public CoursesNewAdapter(Context context, List<InputCourseData> list, int rog) {
        this.mContext = context;
        this.arrayList = new LinkedList<>();

        for (InputCourseData data : list) {
            this.arrayList.add(data.copy());
        }

        this.displayMode = rog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_course_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Всегда чистим слушатели в начале
        holder.clearAllListeners();

        final InputCourseData currentItem = arrayList.get(position);

        // Устанавливаем данные
        holder.setData(currentItem, displayMode);
        // Row number is the position plus one, which is why insert and remove also notify the rows
        // after the change so their numbers are rebound.
        holder.vNNum.setText(String.valueOf(position + 1));
        holder.ll.setSelected(currentItem.getSelect());

        // Устанавливаем слушатели на текущий элемент
        holder.setupListeners(currentItem, position);

        // Настраиваем видимость
        updateVisibility(holder, displayMode);

        // Если это новая выбранная строка (все поля пустые) - устанавливаем фокус
        if (currentItem.getSelect() && isNewEmptyRow(currentItem)) {
            holder.requestFocusForEt1();
        }
    }

    /**
     * True only when all six values are exactly zero. setData shows zero and negative values alike
     * as empty fields, but a negative value makes this false.
     */
    private boolean isNewEmptyRow(InputCourseData item) {
        return item.getEt1() == 0 && item.getEt2() == 0 &&
                item.getEt3() == 0 && item.getEt4() == 0 &&
                item.getEt5() == 0 && item.getEt6() == 0;
    }



    /**
     * The parameter is the display mode, not a count. et1 is never touched, so it stays visible in
     * every mode. Mode 0 shows only et2 besides it, mode 1 hides all the others, and mode 2 shows
     * et3 to et6.
     */
    private void updateVisibility(ViewHolder holder, int rowCount) {
        switch (rowCount) {
            case 0:
                holder.et2.setVisibility(View.VISIBLE);
                holder.et3.setVisibility(View.GONE);
                holder.et4.setVisibility(View.GONE);
                holder.et5.setVisibility(View.GONE);
                holder.et6.setVisibility(View.GONE);
                break;
            case 1:
                holder.et2.setVisibility(View.GONE);
                holder.et3.setVisibility(View.GONE);
                holder.et4.setVisibility(View.GONE);
                holder.et5.setVisibility(View.GONE);
                holder.et6.setVisibility(View.GONE);
                break;
            case 2:
                holder.et2.setVisibility(View.GONE);
                holder.et3.setVisibility(View.VISIBLE);
                holder.et4.setVisibility(View.VISIBLE);
                holder.et5.setVisibility(View.VISIBLE);
                holder.et6.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Inserts value and returns the index actually used. Any selection on existing rows is cleared
     * first, but value keeps whatever selection state it already has.
     */
    public int addNewItem(int position, InputCourseData value) {
        Log.d("Adapter", "=== ADDING ITEM Данные перед добавлением:===");
        Log.d("Adapter", "Запрошенная позиция: " + position);
        Log.d("Adapter", "Размер arrayList: " + arrayList.size());

        // Проверяем границы позиции
        if (position > arrayList.size()) {
            position = arrayList.size();
        }

        // Сбрасываем выделение у всех существующих строк
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getSelect()) {
                arrayList.get(i).setSelect(false);
                notifyItemChanged(i);
            }
        }

        // Добавляем новую строку
        arrayList.add(position, value);
        notifyItemInserted(position);

        // Если не вставили в конец, обновляем диапазон
        if (position < arrayList.size() - 1) {
            notifyItemRangeChanged(position + 1, arrayList.size() - position - 1);
        }

        Log.d("Adapter", "Добавлено на позицию: " + position);
        Log.d("Adapter", "Новый размер arrayList: " + arrayList.size());

        return position;
    }

    /**
     * Indices outside 0..size-1 are ignored silently.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= arrayList.size()) {
            return;
        }

        Log.d("Adapter", "Удаляем позицию: " + position + ", размер до: " + arrayList.size());
        arrayList.remove(position);
        notifyItemRemoved(position);
        // Example: removing index 1 of 5 leaves 4 rows, and rows 1 to 3 are rebound (count 4-1=3)
        // so their numbering shifts down. Removing the last row needs no range update.
        if (position < arrayList.size()) {
            notifyItemRangeChanged(position, arrayList.size() - position);
        }
        Log.d("Adapter", "Размер после: " + arrayList.size());
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public List<InputCourseData> getData() {
        // New list with the same element objects: adding to or removing from the returned list
        // leaves the adapter alone, but changing an element's values changes the adapter's row
        // too.
        return new LinkedList<>(this.arrayList);
    }

    /**
     * Returns the index of the first selected row, or -1 when none is selected or the list is
     * empty.
     */
    public int findSelectedPosition() {
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getSelect()) {
                return i;
            }
        }
        return -1;
    }

    public void smenaROG(int newMode) {
        if (this.displayMode != newMode) {
            this.displayMode = newMode;
            // A full rebind reapplies updateVisibility to every visible row. Calling with the
            // current mode does nothing.
            notifyDataSetChanged();
        }
    }

    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll;
        TextView vNNum;
        EditText et1, et2, et3, et4, et5, et6;

        /**
         * Records the watchers this holder added, because removeTextChangedListener needs the same
         * instances. Without it, recycled views would keep watchers that write into earlier items.
         */
        private List<TextWatcher> textWatchers = new LinkedList<>();
        /**
         * Set while the code itself changes field text, so watchers skip reacting and do not write
         * into the item or clear other fields.
         */
        private boolean isSettingData = false;

        public ViewHolder(View itemView) {
            super(itemView);

            ll = itemView.findViewById(R.id.stroka_list_coursecn);
            vNNum = itemView.findViewById(R.id.txtcn_0);
            et1 = itemView.findViewById(R.id.etadcn_1);
            et2 = itemView.findViewById(R.id.etadcn_2);
            et3 = itemView.findViewById(R.id.etadcn_3);
            et4 = itemView.findViewById(R.id.etadcn_4);
            et5 = itemView.findViewById(R.id.etadcn_5);
            et6 = itemView.findViewById(R.id.etadcn_6);
        }

        // Удаляем все слушатели с этого ViewHolder
        public void clearAllListeners() {
            // Удаляем TextWatcher'ы
            for (TextWatcher watcher : textWatchers) {
                et1.removeTextChangedListener(watcher);
                et2.removeTextChangedListener(watcher);
                et3.removeTextChangedListener(watcher);
                et4.removeTextChangedListener(watcher);
                et5.removeTextChangedListener(watcher);
                et6.removeTextChangedListener(watcher);
            }
            textWatchers.clear();

            // Удаляем FocusChangeListener'ы
            et1.setOnFocusChangeListener(null);
            et2.setOnFocusChangeListener(null);
            et3.setOnFocusChangeListener(null);
            et4.setOnFocusChangeListener(null);
            et5.setOnFocusChangeListener(null);
            et6.setOnFocusChangeListener(null);

            // Удаляем OnClickListener
            vNNum.setOnClickListener(null);
        }

        public void setData(InputCourseData data, int rog) {
            isSettingData = true;

            // Only positive values are shown. Zero and negatives give an empty field, and an empty
            // field is read back as zero by the watchers.
            et1.setText(data.getEt1() > 0 ? String.valueOf(data.getEt1()) : "");
            et2.setText(data.getEt2() > 0 ? String.valueOf(data.getEt2()) : "");
            et3.setText(data.getEt3() > 0 ? String.valueOf(data.getEt3()) : "");
            et4.setText(data.getEt4() > 0 ? String.valueOf(data.getEt4()) : "");
            et5.setText(data.getEt5() > 0 ? String.valueOf(data.getEt5()) : "");
            et6.setText(data.getEt6() > 0 ? String.valueOf(data.getEt6()) : "");

            isSettingData = false;
        }

        // Устанавливаем слушатели
        public void setupListeners(InputCourseData currentItem, int position) {
            final int currentPosition = position;
            final InputCourseData item = currentItem;

            // Обработчик клика на номер строки
            vNNum.setOnClickListener(v -> {
                // Инвертируем выделение текущей строки
                boolean newState = !item.getSelect();

                // Сбрасываем выделение у всех остальных строк
                for (int i = 0; i < arrayList.size(); i++) {
                    if (i != currentPosition && arrayList.get(i).getSelect()) {
                        arrayList.get(i).setSelect(false);
                        notifyItemChanged(i);
                    }
                }

                // Устанавливаем выделение на текущую строку
                item.setSelect(newState);
                ll.setSelected(newState);
                notifyItemChanged(currentPosition);
            });

            // Обработчик FocusChange для всех EditText
            View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
                if (hasFocus && !item.getSelect()) {
                    // При получении фокуса выделяем строку (если еще не выделена)
                    for (int i = 0; i < arrayList.size(); i++) {
                        if (i != currentPosition && arrayList.get(i).getSelect()) {
                            arrayList.get(i).setSelect(false);
                            notifyItemChanged(i);
                        }
                    }
                    item.setSelect(true);
                    // строку с фокусом не перерисовываем: иначе теряются фокус и курсор, а в пустой строке фокус уходит в et1
                    ll.setSelected(true);
                }
            };

            // TextWatcher для et1
            TextWatcher watcher1 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // The hasFocus check limits the reaction to user typing in this field. Text
                    // set by setData or by rebinding is ignored.
                    if (isSettingData || !et1.hasFocus()) return;

                    String text = s.toString().trim();
                    // Input is trimmed first, and an empty field stores zero.
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    int firstEnterValue = 0;

                    // Если в режиме displayMode == 2 и введено больше 1 цифры
                    if (displayMode == 2 && text.length() > 1) {
                        String firstNumberStr = text.substring(0, text.length() - 1);
                        firstEnterValue = Integer.parseInt(firstNumberStr);
                    }

                    // Обновляем данные
                    item.setEt1(value);

                    // Если в режиме displayMode == 2, обновляем et3
                    if (displayMode == 2) {
                        item.setEt3(firstEnterValue);
                        if (!isSettingData) {
                            // The guard makes watcher3 skip this text change, so it neither clears
                            // et5 and et6 nor overwrites the et3 value just stored.
                            isSettingData = true;
                            et3.setText(String.valueOf(firstEnterValue));
                            isSettingData = false;
                        }
                    }
                }
            };
            et1.addTextChangedListener(watcher1);
            et1.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher1);

            // TextWatcher для et2
            TextWatcher watcher2 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (isSettingData || !et2.hasFocus()) return;

                    String text = s.toString().trim();
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    item.setEt2(value);
                }
            };
            et2.addTextChangedListener(watcher2);
            et2.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher2);

            // TextWatcher для et3
            TextWatcher watcher3 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // et3 and et4 form one group and et5 and et6 another. Entering a character
                    // here clears the other group's fields and values.
                    if (isSettingData || !et3.hasFocus()) return;

                    // Проверяем начало ввода
                    if (before == 0 && count == 1 && !isSettingData) {
                        isSettingData = true;
                        et5.setText("");
                        et6.setText("");
                        item.setEt5(0);
                        item.setEt6(0);
                        isSettingData = false;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike the et1 and et2 watchers, this one checks only the guard and not
                    // focus, so any unguarded change to the text is stored into the item.
                    if (isSettingData) return;

                    String text = s.toString().trim();
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    item.setEt3(value);
                }
            };
            et3.addTextChangedListener(watcher3);
            et3.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher3);

            // TextWatcher для et4
            TextWatcher watcher4 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same group rule as for et3: entering a character in et4 clears et5 and et6
                    // and their stored values.
                    if (isSettingData || !et4.hasFocus()) return;

                    // Проверяем начало ввода
                    if (before == 0 && count == 1 && !isSettingData) {
                        isSettingData = true;
                        et5.setText("");
                        et6.setText("");
                        item.setEt5(0);
                        item.setEt6(0);
                        isSettingData = false;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isSettingData) return;

                    String text = s.toString().trim();
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    item.setEt4(value);
                }
            };
            et4.addTextChangedListener(watcher4);
            et4.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher4);

            // TextWatcher для et5
            TextWatcher watcher5 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The mirror of the et3 and et4 rule: entering a character in et5 clears et3
                    // and et4 and sets their values to zero.
                    if (isSettingData || !et5.hasFocus()) return;

                    // Проверяем начало ввода
                    if (before == 0 && count == 1 && !isSettingData) {
                        isSettingData = true;
                        et3.setText("");
                        et4.setText("");
                        item.setEt3(0);
                        item.setEt4(0);
                        isSettingData = false;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isSettingData) return;

                    String text = s.toString().trim();
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    item.setEt5(value);
                }
            };
            et5.addTextChangedListener(watcher5);
            et5.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher5);

            // TextWatcher для et6
            TextWatcher watcher6 = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same as et5: typing in et6 empties et3 and et4 and zeroes their values in
                    // the item.
                    if (isSettingData || !et6.hasFocus()) return;

                    // Проверяем начало ввода
                    if (before == 0 && count == 1 && !isSettingData) {
                        isSettingData = true;
                        et3.setText("");
                        et4.setText("");
                        item.setEt3(0);
                        item.setEt4(0);
                        isSettingData = false;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (isSettingData) return;

                    String text = s.toString().trim();
                    int value = text.length() > 0 ? Integer.parseInt(text) : 0;
                    item.setEt6(value);
                }
            };
            et6.addTextChangedListener(watcher6);
            et6.setOnFocusChangeListener(focusListener);
            textWatchers.add(watcher6);
        }

        // Устанавливаем фокус на первое поле
        public void requestFocusForEt1() {
            // Posting defers the focus request until the view has been laid out and attached.
            // Otherwise, during binding, the field may not accept focus yet.
            et1.post(() -> {
                et1.requestFocus();
                // Places the cursor after any existing text rather than at the start.
                et1.setSelection(et1.getText().length());

                // Открываем клавиатуру
                InputMethodManager imm = (InputMethodManager) itemView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the soft keyboard without forcing it, so the system may
                // decline to show it.
                imm.showSoftInput(et1, InputMethodManager.SHOW_IMPLICIT);
            });
        }
    }
}
