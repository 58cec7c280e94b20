// Stand-in for the host platform's UploadListener: upload is called before afterUpload.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    void afterUpload(UploadEvent evt);
}
