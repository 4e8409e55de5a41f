// Publisher helper (img_loader library), obfuscated name of ImageTaskExecutor: d = execute.
package com.ixtafen.img_loader.thread;

public final class c_2 {
    public static void d(Runnable task, Priority priority) {
        ImageTaskExecutor.execute(task, priority);
    }
}
