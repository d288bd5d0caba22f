/*
 * Holds one entry of the remote update list: a version name compared with the installed one, a
 * description shown to the user, and the APK download URL.
 */
package s.h.e.l.teladeupdatebtv;

public class LojaMainItem {

    private String versao;
    private String descricao;

    private String downloadUrl;


    public LojaMainItem(String versao, String descricao, String downloadUrl) {
        this.versao = versao;
        this.descricao = descricao;
        this.downloadUrl = downloadUrl;

    }

    public String getVersao() {
        return versao;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }


}
