package app.kfc2;

// The KFC display app's service (com.dorsazo.kfcdisplay/.KfcService): the player pushes the
// current content description with its version.
interface KfcAidl {
    void sendContent(String content, long version);
}
