/*
 * Binds each row of a list to one of several item layouts, chosen from the item's runtime type,
 * the fragment tag and the tip string given at construction. When no recycled view is passed in,
 * getView inflates a layout and caches its views in a ViewHolder stored as the row's tag; on every
 * call it then fills those views. SportsmenClass rows read the day entry at indDay, DistantClass
 * rows show either course columns or virtual control columns, and any other item is cast to a
 * String array. The list, activPos and rogvibD can be changed from outside; only
 * updateItemFromExternal triggers a redraw itself.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.LinkedList;
import java.util.List;

public class UniversalBaseAdapter<T> extends BaseAdapter {// адаптер для списков бегунов разных режимов
	private static final String TAG = "UniversalBaseAdapter";

	/**
	 * Compared in getView with "SportsmenBaseFragment", "FinishFragment" and "CoursesFragment"; a
	 * SportsmenClass item under any other tag inflates nothing.
	 */
	private String TAGfragment="";//по названию фрагмента выбираем представление

	private Context mContext;
	private LayoutInflater inflater;
	private List<T> arraylist;
	/**
	 * Zero-based index into each sportsman's getDaysStartList; both constructors subtract one, so
	 * tekDays 1 reads element 0 and tekDays 0 gives -1, which makes the list lookup throw.
	 */
	private int indDay;
	/**
	 * Only the CoursesFragment row at this position gets the selected state; it starts at 0, so
	 * the first row is selected until setActivPos is called.
	 */
	private int activPos=0;
	/**
	 * "dist" and "virt" pick which course columns stay visible; "chekKp" and "chekMesto" pick the
	 * String-array layouts; the first constructor leaves it empty.
	 */
	private String tip="";
	/**
	 * In chekKp rows a value of 1 reads it[4]..it[6] instead of it[3]..it[5], and 3 makes t6
	 * INVISIBLE so it keeps its space.
	 */
	private int rogvibD = 0;
	private String	TXT="";

	public UniversalBaseAdapter(String tagFragment, Context context, List<T> arraylist, int tekDays) {// конструктор списка бегунов данного дня (tekDays по 1 отсчету)
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.arraylist = arraylist;
		indDay=tekDays-1;
		TAGfragment=tagFragment;
		tip="";
	}

	public UniversalBaseAdapter(String tagFragment, Context context, List<T> arraylist, int tekDays, String tipzn, int rog) {// конструктор списка по tip
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.arraylist = arraylist;
		indDay=tekDays -1;
		TAGfragment=tagFragment;
		tip=tipzn;
		rogvibD = rog;
	}


	@Override
	public int getCount() {
		// The list must not be null, since its size is read directly.
		return arraylist.size();
	}

	@Override
	public T getItem(int position) {
		return  arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids follow list order and change when the list
		// is replaced.
		return  position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {// установим сцепку между данными и их представлениями
		 T items= arraylist.get(position);
		// The layout is chosen only here. BaseAdapter reports a single view type by default, so a
		// recycled view is reused for any row, and it matches only if every row of the list takes
		// the same branch.
		if (view==null) {
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			// Branches are checked in order: SportsmenClass first, then DistantClass under
			// CoursesFragment, then the tip values whatever the item type.
			if(items instanceof SportsmenClass) {
				if (TAGfragment.equals("SportsmenBaseFragment")) { // выбираем для работы список бегунов
					view = inflater.inflate(R.layout.item_sportsmenlist, null);
					holder.relative = (RelativeLayout) view.findViewById(R.id.rvisprt_list);

					holder.t1 = view.findViewById(R.id.tvisprt_list_nomer);//  № бегуна
					holder.t2 = view.findViewById(R.id.tvisprt_list_grupp);//  группа
					holder.t3 = view.findViewById(R.id.tvisprt_list_fio);//  фио
					holder.t4 = view.findViewById(R.id.tvisprt_list_komanda);//  команда
					holder.t5 = view.findViewById(R.id.tvisprt_list_gr_dni);//  спорт, взнос, примечание

					holder.t6 = view.findViewById(R.id.tvisprt_list_time);//  время старта
					holder.t7 = view.findViewById(R.id.tvisprt_list_timefinish);//  время финиша
					holder.t8 = view.findViewById(R.id.tvisprt_list_timerezalt);//  результат

				} else if (TAGfragment.equals("FinishFragment")) {
					view = inflater.inflate(R.layout.item_list_finish, null);
					holder.relative = view.findViewById(R.id.ll_finish_stroka);

					holder.t1 = (TextView) view.findViewById(R.id.tvfin_list_nomer);//  № бегуна
					holder.t2 = (TextView) view.findViewById(R.id.tvfin_list_grup);//  группа
					holder.t3 = (TextView) view.findViewById(R.id.tvisprt_list_fio);//  фио
					holder.t4 = (TextView) view.findViewById(R.id.tvfin_list_komanda);//  команда

					holder.t8 = (TextView) view.findViewById(R.id.tvfin_list_rez);//  результат
					holder.t7 = (TextView) view.findViewById(R.id.tvfin_list_mesto);//  место

				}
			} else if (items instanceof DistantClass && TAGfragment.equals("CoursesFragment")) { // выбираем для работы таблицу дистанций
					view = inflater.inflate(R.layout.item_course_dist, null);
					holder.ll = view.findViewById(R.id.container);

					holder.t1 = (TextView) view.findViewById(R.id.tv_tables0);
					holder.t2 = (TextView) view.findViewById(R.id.tv_tables1);
					holder.t3 = (TextView) view.findViewById(R.id.tv_tables2);
					holder.t4 = (TextView) view.findViewById(R.id.tv_tables3);
					holder.t5 = (TextView) view.findViewById(R.id.tv_tables4);
					holder.t6 = (TextView) view.findViewById(R.id.tv_tables5);
					holder.t7 = (TextView) view.findViewById(R.id.tv_tables6);

					holder.t8 = (TextView) view.findViewById(R.id.tv_tables7);
					holder.t9 = (TextView) view.findViewById(R.id.tv_tables8);
					holder.t10 = (TextView) view.findViewById(R.id.tv_tables9);
					holder.t11 = (TextView) view.findViewById(R.id.tv_tables10);
					// Visibility is set only at inflation: "virt" hides t1..t7, "dist" hides
					// t8..t11, and any other value leaves all eleven shown.
					if(tip.equals("virt")){
						holder.t1.setVisibility(View.GONE);
						holder.t2.setVisibility(View.GONE);
						holder.t3.setVisibility(View.GONE);
						holder.t4.setVisibility(View.GONE);
						holder.t5.setVisibility(View.GONE);
						holder.t6.setVisibility(View.GONE);
						holder.t7.setVisibility(View.GONE);
					} else if(tip.equals("dist")) {
						holder.t8.setVisibility(View.GONE);
						holder.t9.setVisibility(View.GONE);
						holder.t10.setVisibility(View.GONE);
						holder.t11.setVisibility(View.GONE);
					}
			} else if(tip.equals("chekKp")) {
				view = inflater.inflate(R.layout.item_chek_kp_list, null);
				holder.t1 = (TextView) view.findViewById(R.id.t1);
				holder.t2 = (TextView) view.findViewById(R.id.t2);
				holder.t3 = (TextView) view.findViewById(R.id.t3);
				holder.t4 = (TextView) view.findViewById(R.id.t4);
				holder.t5 = (TextView) view.findViewById(R.id.t5);
				holder.t6 = (TextView) view.findViewById(R.id.t6);
				holder.t7 = (TextView) view.findViewById(R.id.t7);
				holder.t8 = (TextView) view.findViewById(R.id.t8);
				holder.t9 = (TextView) view.findViewById(R.id.t9);

			} else if(tip.equals("chekMesto")) {

				view = inflater.inflate(R.layout.item_chek_rezult_grupp_list, null);
				holder.t1=(TextView) view.findViewById(R.id.t1);
				holder.t2=(TextView) view.findViewById(R.id.t2);
				holder.t3=(TextView) view.findViewById(R.id.t3);
				holder.t4=(TextView) view.findViewById(R.id.t4);

			}
			// If no branch inflated a layout, view is still null here, and an AssertionError is
			// thrown instead of returning null.
			if(view==null) throw new AssertionError();
			view.setTag(holder);
		} else {
			// The shared holder field is overwritten with the recycled row's cached views.
			holder = (UniversalBaseAdapter.ViewHolder) view.getTag();
		}
			String NumS = "0";
			String imja = "0";
			String gruppa="";
			String mesto="";
			String sdstart="";
			String sdf="";
			String sdr="";
			String bll="";

			boolean rrg;

			if(items instanceof SportsmenClass) {

				// Rows alternate colours: odd positions (1, 3, …) get the first colour and even
				// positions (0, 2, …) get the second.
				if (position % 2 == 1)
					holder.relative.setBackgroundColor(Color.parseColor("#FFFFC0"));//2 строка таблицы
				else
					holder.relative.setBackgroundColor(Color.parseColor("#F0FFF0"));

				SportsmenClass item = (SportsmenClass) items;

				NumS = StartBaseClass.tranformNumberTo(item.getNumber(),1);// добавление стартавого номера
                imja = item.getLastname() + " " + item.getName();

				holder.t1.setText(NumS);
				holder.t3.setText(imja);
				holder.t4.setText(item.getComandsName());
				gruppa = item.getGroupName();
				holder.t2.setText(gruppa);

				// Each of these reads indexes getDaysStartList at indDay, so a sportsman with
				// fewer than indDay+1 day entries throws here.
				sdf = item.getDaysStartList().get(indDay).getFinishUch();
				sdr = item.getDaysStartList().get(indDay).getRezultUch();
				bll = item.getDaysStartList().get(indDay).getBallUch();
				// True only when StartBaseClass reports type 1 for the sportsman's group index; it
				// is used only by the FinishFragment branch.
				rrg = StartBaseClass.getTipDistGruppTekDay(item.getGroupInd())==1;
				if (TAGfragment.equals("SportsmenBaseFragment")) {

					// Both "00:00:00" and "0:00:00" count as no time and are shown blank; the
					// FinishFragment branch does not blank them.
					if (sdf.equals("00:00:00")|| sdf.equals("0:00:00"))sdf="";//  время финиша
					sdstart = item.getDaysStartList().get(indDay).getStartUch();//  время старта
					if (sdstart.equals("00:00:00")|| sdstart.equals("0:00:00"))sdstart="";

					holder.t6.setText(sdstart);

					if (sdr.equals("00:00:00")|| sdr.equals("0:00:00"))sdr="";//  результат

					String gr=item.getGr();//  спорт, взнос, примечание
					// Only the last four characters are kept, so "123456" becomes "3456"; shorter
					// strings stay whole before the tab-separated fields are appended.
					gr=(gr.length()>4)?gr.substring(gr.length()-4): gr;
					gr=gr  + "\t" +item.getSportcatName() + "\t" + item.getVznos() +"/"+ item.getOplata() +  "\t\t" + item.getComment();
					holder.t5.setText(gr);
					holder.t7.setText(sdf);
				}else if (TAGfragment.equals("FinishFragment")){
					mesto = item.getDaysStartList().get(indDay).getMestoVlente();
					holder.t7.setText(mesto);
					// A non-empty result gets the ball prepended, e.g. bll "12" and sdr "0:25:10"
					// give "12 0:25:10"; an empty result stays empty.
					if(sdr.length()>0 &&rrg) sdr=bll + " " + sdr;//   для финиша вставим балл
				}
				// Runs under both fragment tags; under SportsmenBaseFragment the zero result has
				// already been blanked.
				holder.t8.setText(sdr);

			} else if(items instanceof DistantClass && TAGfragment.equals("CoursesFragment")){
					DistantClass dd=(DistantClass) items;

					// Set on every bind, so a recycled row loses a stale selected state when it
					// moves away from activPos.
					holder.ll.setSelected(position == activPos);// перевод фона строки
					if (tip.equals("dist")) {
						holder.t1.setText(dd.getNameCourse());
						holder.t2.setText(dd.getNomerUchF());
						holder.t3.setText(String.valueOf(dd.getDayCourse()));

						// Course kind 0 is shown as "Время"; every other value is shown as
						// "Баллы".
						holder.t4.setText((dd.getVidCourse() == 0) ? "Время" : "Баллы");

						holder.t5.setText(String.valueOf(dd.getDlinaCourse()));
						holder.t6.setText(String.valueOf(StartBaseClass.getSportsmenStartPoGruppam(dd.getGlobalIndCourse())));
						holder.t7.setText(String.valueOf(dd.getKolKpCourse()));
					}else if(tip.equals("virt")){
						Log.e("UniversalBaseAdapter " + Jon.logWithLineNumber() + ": ", dd.getGlobalIndCourse() + " выбрана вирт дистанция с индексом" + dd.getNomerVirtualKP());

						holder.t8.setText(String.valueOf(dd.getNomerVirtualKP()));
						// Map values are copied in the map's iteration order; element 0 of each
						// array goes to t10 and element 1 to t11, so values [31,2] and [45,3] give
						// "31,45" and "2,3".
						List<Integer[]> pp= new LinkedList<>(dd.getKpCourseMap().values());
						holder.t9.setText(String.valueOf(dd.getKolKpCourse()));
						if(pp.size()>0){
							List<String> nn= new LinkedList<>();
							List<String> mm= new LinkedList<>();
							for(Integer[] kp: pp){
								nn.add(String.valueOf(kp[0]));
								mm.add(String.valueOf(kp[1]));
							}
							holder.t10.setText(String.join(",", nn));
							holder.t11.setText(String.join(",", mm));
						} else{
							// Cleared explicitly so a recycled row does not keep the previous
							// course's lists.
							holder.t10.setText("");
							holder.t11.setText("");
						}



					}
			} else {
				// Any other item must be a String[], or the cast throws ClassCastException. chekKp
				// rows need at least six entries, or seven when rogvibD is 1.
				String []it =   (String[])items;

				holder.t1.setText(it[0]);//kp_nom
				holder.t2.setText(it[1]);//kp
				holder.t3.setText(it[2]);//beg

				// chekMesto rows fill only t1..t3 here.
				if(tip.equals("chekKp")){
					if(rogvibD==1){
						holder.t4.setText(it[4]);//vremja
						holder.t5.setText(it[5]);//uch
						holder.t6.setText(it[6]);//oshibka
					} else {
						holder.t4.setText(it[3]);//vremja
						holder.t5.setText(it[4]);//uch
						holder.t6.setText(it[5]);//oshibka
					}
					// A row with an empty it[0] shows only t1 and t9, which holds it[1]; t7 and t8
					// are hidden in both cases.
					holder.t9.setText(it[1]);//пустая строчка
					if(it[0].length()>0){
						holder.t9.setVisibility(View.GONE);
						holder.t2.setVisibility(View.VISIBLE);
						holder.t3.setVisibility(View.VISIBLE);
						holder.t4.setVisibility(View.VISIBLE);
						holder.t5.setVisibility(View.VISIBLE);
						if(rogvibD==3) holder.t6.setVisibility(View.INVISIBLE);
						else holder.t6.setVisibility(View.VISIBLE);
						holder.t7.setVisibility(View.GONE);
						holder.t8.setVisibility(View.GONE);
					} else{
						holder.t9.setVisibility(View.VISIBLE);
						holder.t2.setVisibility(View.GONE);
						holder.t3.setVisibility(View.GONE);
						holder.t4.setVisibility(View.GONE);
						holder.t5.setVisibility(View.GONE);
						holder.t6.setVisibility(View.GONE);
						holder.t7.setVisibility(View.GONE);
						holder.t8.setVisibility(View.GONE);
					}
				}
			}
	return view;
	}

	/**
	 * A single holder shared across calls; it points to the current row's views only while getView
	 * runs.
	 */
	private ViewHolder holder;

	/**
	 * The meaning of t1..t11 depends on the layout that was inflated; views a layout does not look
	 * up stay null, ll is set only for course rows and relative only for sportsmen and finish
	 * rows.
	 */
	public class ViewHolder {
		LinearLayout ll;
		ViewGroup relative;
		TextView t1;
		TextView t2;
		TextView t3;
		TextView t4;
		TextView t5;
		TextView t6;
		TextView t7;
		TextView t8;

		TextView t9;
		TextView t10;

		TextView t11;
	}
	/**
	 * Stores the index without notifying; the highlight moves at the next redraw.
	 */
	public void setActivPos(int i){
		activPos=i;
	}

	/**
	 * Does nothing when position is outside the current list, including every call on an empty
	 * list; otherwise the whole list reference is replaced by newDat and all rows are redrawn.
	 */
	public void updateItemFromExternal(int position, T newData, List<T> newDat) {
		if (position >= 0 && position < arraylist.size()) {
			Log.d("Adapter", "Обновляем позицию: " + position + ", размер до: " + arraylist.size());
			arraylist = newDat;
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Read at bind time, so it affects chekKp rows only after the list is redrawn.
	 */
	public void setRogvibD(int rog) {
		this.rogvibD = rog;
	}
}
