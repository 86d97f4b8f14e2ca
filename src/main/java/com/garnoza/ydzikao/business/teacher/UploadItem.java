/*
 * Serializable state of one video upload, shared by the edit list and the upload service.
 */
package com.garnoza.ydzikao.business.teacher;

import java.io.Serializable;

public class UploadItem implements Serializable {
    public String path;
    public String title;
    public String img;
    public int progress;
    public int arrIndex;
    public int uploadStatus; // 0上传中，1完成 -1失败
}
