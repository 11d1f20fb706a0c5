/*
 * Holds one team's standings across the competition days: a list of StartDaysKomand, one per day,
 * plus overall point and time totals and a list of participant keys. The constructor reads the day
 * count and the number of counted participants from StartBaseClass protocol parameters, so those
 * must be available before construction. Each day object collects per-participant points and
 * times, and its setSumma and setSumTime compute day totals from only the best topUch entries. The
 * overall totals are not computed here; calling code stores them through the setters.
 */
package com.melrinex.software.sfrphone.classnew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class KomandsProtokol {

    private String nameKom;

    private int summOch;
    private long sumtime;

    //  1 день
    private int kolDay = 1;
    /**
     * Number of participants whose results count towards a day total; it is read from protocol
     * parameter 6 and used by every StartDaysKomand through the enclosing instance.
     */
    private int topUch;

    private List<StartDaysKomand> listInDay;
    private List<String> kluchiSpotsmenovList;


    public KomandsProtokol(String name) {
        this.topUch = (int) StartBaseClass.getParamProtokolString(6);
        this.nameKom = name;
        listInDay = new LinkedList<>();
        summOch = 0;
        sumtime = 0;
        this.kluchiSpotsmenovList = new ArrayList<>();

        // Protocol parameter 5 is a '/'-separated string and each part yields one day, so a value
        // with three parts creates three StartDaysKomand entries and sets kolDay to 3.
        String[] dni = ((String) StartBaseClass.getParamProtokolString(5)).split("/");

        kolDay = dni.length;

        for (int i = 0; i < kolDay; i++) {
            listInDay.add(new StartDaysKomand());
        }

    }


    public String getNameKom() {
        return nameKom;
    }

    public void setNameKom(String nameKom) {
        this.nameKom = nameKom;
    }


    public int getSummOch() {
        return summOch;
    }

    public void setSummOch(int sum) {
        this.summOch = sum;
    }


    public long getSummTimes() {
        return sumtime;
    }

    public void setSummTimes(long sum) {
        this.sumtime = sum;
    }


    public List<StartDaysKomand> getListInDay() {
        return listInDay;

    }


    public void setListInDay(List<StartDaysKomand> listInDay) {
        this.listInDay = listInDay;
    }

    public List<String> getKluchiSpotsmenovList() {
        return kluchiSpotsmenovList;
    }

    /**
     * Adds the key only if it is not yet present, so the list keeps each participant key once, in
     * first-added order.
     */
    public void setKluchiSportsmenovList(String kluch) {
        if (!kluchiSpotsmenovList.contains(kluch)) kluchiSpotsmenovList.add(kluch);
    }


    /**
     * Inner, non-static class, so it reads topUch of the owning team and must be created through
     * an enclosing KomandsProtokol instance.
     */
    public class StartDaysKomand {

        List<Integer> ochkiList;  // список очков каждого участника
        List<Long> timeList;
        int summaOch;
        int bonusKp;
        int bonusF;
        long sumTime;
        int mesto;

        public StartDaysKomand() {
            ochkiList = new LinkedList<>();
            timeList = new LinkedList<>();
            bonusKp = 0;
            bonusF = 0;
            summaOch = 0;
            sumTime = 0;
            mesto = 0;
        }

        public List<Integer> getOchkiList() {
            return ochkiList;
        }

        public void setOchkiList(List<Integer> ochkiList) {
            this.ochkiList = ochkiList;
        }

        public void setOchkiListOne(int ochki) {
            this.ochkiList.add(ochki);
        }


        public List<Long> getTimeList() {
            return timeList;
        }

        public void setTimeList(List<Long> timelist) {
            this.timeList = timelist;
        }

        public void setTimeListOne(long time) {
            this.timeList.add(time);
        }


        public int getSummaOch() {
            return summaOch;
        }

        /**
         * Sorts ochkiList in place in descending order, which loses the order in which points were
         * added, then adds the largest topUch values to both bonuses. Example: with topUch 3,
         * points 5, 9, 2, 7 become 9, 7, 5, 2, the sum is 21, and bonusKp and bonusF are added to
         * it. Math.min keeps subList in range when fewer than topUch points exist, and an empty
         * list gives just the bonuses.
         */
        public void setSumma() {
            Collections.sort(ochkiList, Collections.<Integer>reverseOrder());
            List<Integer> topMax = ochkiList.subList(0, Math.min(topUch, ochkiList.size()));

            int sum = 0;
            for (Integer ochki : topMax) sum += ochki;
            this.summaOch = bonusKp + sum + bonusF;
        }

        public int getMesto() {
            return mesto;
        }

        public void setMesto(int mesto) {
            this.mesto = mesto;
        }


        public int getBonusKp() {
            return bonusKp;
        }

        public void setBonusKp(int bonusKp) {
            this.bonusKp = bonusKp;
        }

        public int getBonusF() {
            return bonusF;
        }

        public void setBonusF(int bonusF) {
            this.bonusF = bonusF;
        }

        public long getSumTime() {
            return sumTime;
        }

        /**
         * Applies the same selection as setSumma to the times: they are sorted descending in place
         * and the first topUch are summed, with no bonuses added.
         */
        public void setSumTime() {
            Collections.sort(this.timeList, Collections.<Long>reverseOrder());
            List<Long> topFive = timeList.subList(0, Math.min(topUch, timeList.size()));
            long sum = 0;
            for (long time : topFive) sum += time;
            this.sumTime = sum;
        }


    }


}
