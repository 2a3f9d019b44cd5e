/*
 * Holds a stock's code, display name and page number, set once by the constructor.
 */
package com.ralleZa.twstock;

public class svitem {

    public String code;
    public String cname;
    public int page;

    

    public svitem(String code,String cname,int page){
        this.code = code;
        this.cname = cname;
        this.page = page;
    }

    public void getquote(){

    }


}
