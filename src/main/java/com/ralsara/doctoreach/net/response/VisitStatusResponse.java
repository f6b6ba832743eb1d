/*
 * Response carrying counts of visits per state in a nested Stat; createEmptyData builds a
 * placeholder Stat to use when no counts are available.
 */
package com.ralsara.doctoreach.net.response;

public class VisitStatusResponse extends BaseResponse {
    public Data data;

    /**
     * Only handling, handled and waitting are set to -1 as markers; creating and retreated keep
     * the int default of 0.
     */
    public Stat createEmptyData(){
        Stat stat=new Stat();
        stat.handling=-1;
        stat.handled=-1;
        stat.waitting=-1;
        return stat;
    }

    public class Stat {
        public int handling;
        public int handled;
        public int waitting;
        public int creating;
        public int retreated;
    }

    public class Data {
        public Stat stat;
    }



}
