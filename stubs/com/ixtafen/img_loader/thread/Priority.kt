// Publisher helper (img_loader library): which pool of ImageTaskExecutor runs a task.
package com.ixtafen.img_loader.thread

enum class Priority {
    RUN_NOW, LOCAL_IMG_TASK, HTTP_TASK
}
