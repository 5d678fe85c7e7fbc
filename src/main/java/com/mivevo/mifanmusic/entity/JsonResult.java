/*
 * Generic envelope that carries a numeric result code, a message and a payload whose type is set
 * by the type argument.
 */
package com.mivevo.mifanmusic.entity;

public class JsonResult<T> {
    private int ResultCode;
    private String Message;
    /**
     * The payload's type is fixed per use through T, so one envelope class serves any payload
     * type.
     */
    private T Data;

    public int getResultCode() {
        return ResultCode;
    }

    public void setResultCode(int resultCode) {
        ResultCode = resultCode;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public T getData() {
        return Data;
    }

    public void setData(T data) {
        Data = data;
    }
}
