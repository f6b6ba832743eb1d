/*
 * Holds the common code and msg fields that every typed response class in this package extends.
 */
package com.ralsara.doctoreach.net.response;

public class BaseResponse {
    //0:success !=0:error,Details，see NetCode.java
    public int code;
    public String msg;
}
