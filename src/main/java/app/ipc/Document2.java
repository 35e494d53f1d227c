package app.ipc;

/** Type of a progress header that the payment app sends during an operation (IpcHeader.type). */
public enum Document2 {
}
