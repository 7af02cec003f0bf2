/*
 * Gives a director, passed to its init, the framework's services for containers, messages,
 * temporary files and stream execution. It also gives application information and resolves the
 * paths the director is given.
 */
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.temp.TempFileService;

/**
 * What the framework gives a director: services and path resolution.
 */
public interface DirectorContext {
    String resolvePath(String path);

    ApplicationInfo getApplicationInfo();

    ContainerService getContainerService();

    MessageService getMessageService();

    TempFileService getTempFileService();

    StreamExecutorService getStreamExecutorService();
}
