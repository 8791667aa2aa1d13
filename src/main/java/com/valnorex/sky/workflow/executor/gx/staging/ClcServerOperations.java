/*
 * Wraps the server facade taken from one ServerSession to install workflows, set workflow output
 * destinations, translate job data locations into server URLs, resolve stored objects and refresh
 * workflow reference data. Installing reads the id from the archive's properties entry and
 * uninstalls every workflow on the server. It then submits the archive through the plugin
 * management command and polls until that server process ends. URL building turns each DataURL
 * into a server object URL or a server file URL by its kind, using the host and port of the login
 * session. Object lookup walks the object path prefix by prefix, listing containers before the
 * final path lookup.
 */
package com.valnorex.sky.workflow.executor.gx.staging;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcServerObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.identifiers.ClcPersistenceEntry;
import com.zalvevio.api.clc.commands.direct.model.referencedata.api.IWorkflowReferenceDataManager;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.clientserver.session.ServerSession;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.api.server.command.direct.DirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.server.model.SOAPBinaryData;
import com.valnorex.sky.workflow.executor.gx.GxDataNotFound;
import com.valnorex.sky.workflow.executor.gx.GxPersistenceModelLocations;
import com.valnorex.sky.workflow.executor.transfer.DataURL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClcServerOperations {

    /**
     * Uninstalls all currently installed workflows on the server, installs the given CLC workflow and returns the
     * loaded command reference of the installed workflow.
     */
    public ServerCommandReference installWorkflowCPW(File cpwFile) throws ServiceException, IOException {
        // The id is read before anything is uninstalled, so an unreadable archive fails while the
        // server's workflows are still in place.
        String expectedWorkflowId;

        try {
            BasicDescriptor lpd = getLocalPluginDescriptor(cpwFile);
            expectedWorkflowId = lpd.getId();
        } catch (IOException e) {
            // Only IOExceptions get this hint; a file without a .cpw or .cpa extension raises
            // ServiceException from getLocalPluginDescriptor instead.
            throw new IOException("Failed to read the .cpw workflow file. Check the file for file corruption.", e);
        }

        // Every workflow in the listing is uninstalled, not just ones sharing the new id.
        InstalledWorkflows installedWorkflows = api.workflowManagerList();
        for (InstalledWorkflowPlugin iwp : installedWorkflows.getInstalledWorkflowPlugins()) {
            String installedWorkflowId = iwp.getWorkflowPluginDescriptor().getId();
            api.workflowManagerUnInstall(installedWorkflowId);
        }
        // installPlugin waits for the server process to finish, so the workflow is loaded before
        // its command reference is fetched by id.
        installPlugin(cpwFile);
        return api.getServerCommandRefLoaded(expectedWorkflowId);
    }

    public void applyWorkflowDestination(ServerCommandReference workFlowCommandReference,
            List<DataURL> outputDataURLs, GxPersistenceModelLocations persistenceModelLocations)
            throws MalformedParametersException {

        // Converts the output locations using the login session's host and port; exactly one
        // resulting URL is accepted below.
        final List<ClcUrl<?>> destinationUrls =
                createClcUrlNameBasedFromDataURLs(outputDataURLs, persistenceModelLocations);

        final ServerCommandParameters cmp = workFlowCommandReference.getCommandParameters();

        // Zero or several destinations are rejected, and a null cmp is rejected here before the
        // type check whose message calls cmp.getClass().
        if (cmp == null || destinationUrls.size() != 1) {
            throw new MalformedParametersException("Invalid CommandParameters");
        }
        if (cmp instanceof WorkflowCommandParameters) {
            final WorkflowCommandParameters commandParameters = (WorkflowCommandParameters) cmp;
            final ClcUrl<?> destinationUrl = destinationUrls.get(0);
            // Changes the parameters held by the given command reference in place; nothing is
            // returned.
            commandParameters.setServerWorkflowDestination(createUrlParameter(destinationUrl));
        } else {
            throw new MalformedParametersException(
                    "Expected WorkflowCommandParameters but got " + cmp.getClass().getName());
        }
    }


    /**
     * Names the parameter after the last element of the object path, or after the persistence
     * model when the path is empty; e.g. path ["run1", "result"] gives "result". The cast means
     * only server object URLs are accepted.
     */
    protected ClcUrlParameter createUrlParameter(ClcUrl<?> sourceUrl) {
        ClcPersistenceEntry resource = ((ClcServerObjectUrl) sourceUrl).getResource();

        String url = sourceUrl.asString();
        List<String> oPath = resource.getObjectPath();
        boolean isRoot = oPath.isEmpty();
        String rootName = resource.getPersistenceModel();
        String resourceName = isRoot ? rootName : oPath.get(oPath.size() - 1);

        return new ClcUrlParameter(resourceName, url);
    }

    /**
     * Host and port come in as arguments, so the mapping needs no session. Every RuntimeException
     * raised inside, including the explicit checks, is rethrown as MalformedParametersException.
     */
    static List<ClcUrl<?>> createClcUrlNameBasedFromDataURLs(List<DataURL> dataURLs,
            GxPersistenceModelLocations persistenceModelLocations, String host, int port)
            throws MalformedParametersException {
        try {
            final List<ClcUrl<?>> result = new ArrayList<>();

            Path rootPathInput = persistenceModelLocations.getFilePersistenceModelRootPathInput();
            Path rootPathOutput = persistenceModelLocations.getFilePersistenceModelRootPathOutput();

            Path rootPathImport = persistenceModelLocations.getFilePersistenceModelRootPathImport();
            Path rootPathExport = persistenceModelLocations.getFilePersistenceModelRootPathExport();

            // The last name of the input root is used as the persistence model name; e.g. a root
            // of /sky/jobtmp/input/S3 gives "S3".
            Path persistenceModelInputName =
                    rootPathInput.getName(rootPathInput.getNameCount() - 1);

            for (DataURL dataURL : dataURLs) {
                ClcUrl<?> serverUrl;
                if (dataURL.getKind() == DataURL.Kind.INPUT) {
                    String localObjectName = dataURL.getLocalFileName();
                    // Drops only the last extension: "reads.fastq.gz" becomes "reads.fastq", and a
                    // name without a dot stays as is.
                    final int index = localObjectName.lastIndexOf('.');
                    if (index >= 0) {
                        localObjectName = localObjectName.substring(0, index);
                    }
                    if (Paths.get(dataURL.getLocalFolderSubPath()).isAbsolute()) {
                        throw new RuntimeException(
                                "Input paths must always be relative: " + dataURL.getLocalFolderSubPath());
                    }
                    Path clcObjectRelPath = Paths.get(dataURL.getLocalFolderSubPath());

                    // The object path is the relative folder plus the extension-less name, joined
                    // with '/'; e.g. sub-path "a/b" and file "x.bam" give "a/b/x" in the input
                    // model.
                    serverUrl = ClcUrlFactory.getServerUrl(persistenceModelInputName.toString(),
                            createClcUrlPath(clcObjectRelPath.resolve(localObjectName)),
                            host,
                            port);
                } else if (dataURL.getKind() == DataURL.Kind.IMPORT) {
                    // Import and export entries become server file URLs under their root.
                    // toAbsolutePath only changes a root that is relative, resolving it against
                    // the working directory.
                    Path importPath = rootPathImport
                            .resolve(dataURL.getLocalFolderSubPath())
                            .resolve(dataURL.getLocalFileName());
                    serverUrl = ClcUrlFactory.getServerFileUrl(
                            importPath.toAbsolutePath().toString()
                    );
                } else if (dataURL.getKind() == DataURL.Kind.EXPORT) {
                    Path exportPath = rootPathExport
                            .resolve(dataURL.getLocalFolderSubPath())
                            .resolve(dataURL.getLocalFileName());
                    serverUrl = ClcUrlFactory.getServerFileUrl(
                            exportPath.toAbsolutePath().toString()
                    );
                } else if (dataURL.getKind() == DataURL.Kind.OUTPUT) {
                    // The sub-path is made relative to the output root, e.g. root
                    // /sky/jobtmp/output and sub-path /sky/jobtmp/output/run1 give "run1" in the
                    // fixed "output" model. relativize throws IllegalArgumentException when one
                    // path is absolute and the other is not, and the catch below wraps it.
                    Path clcObjectRelPath =
                            rootPathOutput.relativize(Paths.get(dataURL.getLocalFolderSubPath()));
                    serverUrl = ClcUrlFactory.getServerUrl("output",
                            clcObjectRelPath.toString(),
                            host,
                            port);
                } else {
                    // Any kind not handled above, including a null kind, ends up here and leaves
                    // as MalformedParametersException through the catch.
                    throw new IllegalArgumentException("Path not recognized: " + dataURL);
                }
                // Logs the masked form of the S3 URL next to the server URL it was mapped to.
                LOGGER.info(MessageFormat.format("{0} S3 Url:{1} --> CLC:{2}",
                        dataURL.getKind(),
                        dataURL.getMaskedS3UrlForLogging(),
                        serverUrl));
                result.add(serverUrl);
            }
            return result;
        } catch (RuntimeException e) {
            throw new MalformedParametersException("Failed to create CLC URLs.", e);
        }
    }

    /**
     * Reads host and port from the current login session; any failure there is reported as
     * MalformedParametersException, the same as mapping errors.
     */
    public List<ClcUrl<?>> createClcUrlNameBasedFromDataURLs(List<DataURL> dataURLs,
            GxPersistenceModelLocations persistenceModelLocations) throws MalformedParametersException {

        String host;
        int port;

        try {
            CLCClientSession loginSession = api.getLoginManager().getLoginSession();
            port = loginSession.getServerPort();
            host = loginSession.getServerName();
        } catch (Exception e) {
            throw new MalformedParametersException("Failed to create CLC URLs.", e);
        }

        return createClcUrlNameBasedFromDataURLs(dataURLs, persistenceModelLocations, host, port);
    }

    /**
     * Joins the name elements with '/' whatever the platform separator is; iterating a Path yields
     * only names, never a root component.
     */
    private static String createClcUrlPath(Path clcObjectRelPath) {
        StringJoiner clcUrlSubPath = new StringJoiner("/");
        for (Path subPath : clcObjectRelPath) {
            clcUrlSubPath.add(subPath.toString());
        }
        return clcUrlSubPath.toString();
    }



    private static final Logger LOGGER = LoggerFactory.getLogger(ClcServerOperations.class);

    /**
     * Facade fetched once from the session given to the constructor. Every server call of this
     * class goes through it, so the instance depends on that session staying valid.
     */
    private final CLCServerFacade api;

    public ClcServerOperations(ServerSession session) {
        api = session.getFacade();
    }

    /**
     * The .cpa check comes first, and a name matching neither extension is rejected before any
     * file is opened.
     */
    private BasicDescriptor getLocalPluginDescriptor(File cpaFile) throws ServiceException, IOException {
        String jarEntry;

        if (isPluginFile(cpaFile)) {
            // Builds a jar: URL that reads the properties entry inside the archive, e.g.
            // /tmp/wf.cpw gives jar:file:/tmp/wf.cpw!/workflow.properties.
            jarEntry = "jar:" + cpaFile.toURI().toASCIIString() + "!/plugin.properties";
        } else if (isWorkflowFile(cpaFile)) {
            jarEntry = "jar:" + cpaFile.toURI().toASCIIString() + "!/workflow.properties";
        } else {
            throw new ServiceException(String.format("File '%s' is not a workflow or plugin", cpaFile.getAbsolutePath()));
        }
        URL url;
        try {
            url = new URL(jarEntry);
        } catch (MalformedURLException e) {
            throw new ServiceException("Unable to parse url for plugin descriptor " + cpaFile
                    + ", constructed url=" + jarEntry, e);
        }

        try (BufferedInputStream pin = new BufferedInputStream(url.openStream())) {
            final Properties p = new Properties();
            p.load(pin);
            return new BasicDescriptor(p);
        } catch (IOException e) {
            // IOExceptions are passed on unchanged
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a descriptor that cannot be built from the properties,
            // becomes ServiceException.
            throw new ServiceException("Cannot make basic descriptor from properties read from " + url, e);
        }
    }

    private boolean isWorkflowFile(File cpaFile) {
        // Lower-casing makes the extension test case-insensitive, so "Flow.CPW" matches.
        return cpaFile.getName().toLowerCase().endsWith(".cpw");
    }

    private boolean isPluginFile(File cpaFile) {
        return cpaFile.getName().toLowerCase().endsWith(".cpa");
    }

    private static ClcProcessReflection waitForProcessTermination(CLCServerFacade f, String procId)
            throws ServiceException {
        // Polls the process state every 200 ms until it reports done; an interrupt becomes
        // ServiceException.
        ClcProcessReflection ps = getClcProcess(f, procId);

        try {
            while (!ps.isDone()) {
                Thread.sleep(200);
                ps = getClcProcess(f, procId);
            }
        } catch (InterruptedException e) {
            throw new ServiceException("Interrupted, possibly before process done", e);
        }

        // Make sure the process doesn't have exceptions
        if (!ps.getProcessExceptions().isEmpty()) {
            ExceptionSerializer es = new ExceptionSerializer();
            // Only the first recorded exception is rebuilt and thrown. A rebuilt ServiceException
            // is thrown as is, and anything else is wrapped with the process id.
            Throwable e = es.recreateFromSerializableException(ps.getProcessExceptions().get(0));
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            } else {
                throw new ServiceException("Error while waiting for process " + procId, e);
            }
        }
        return ps;
    }

    private static ClcProcessReflection getClcProcess(CLCServerFacade f, String procId) throws ServiceException {
        ClcProcessReflection ps;
        try {
            // A failure is rewrapped so the message names the process id.
            ps = f.getSessionProcess(procId);
        } catch (ServiceException e) {
            throw new ServiceException("Cannot get sessionProcess for process id " + procId, e);
        }
        return ps;
    }

    private ClcProcessReflection executeSync(ServerCommandReference cmd) throws ServiceException {
        // execute only starts the command and returns its process id; waiting afterwards makes
        // this call synchronous.
        String processId = api.execute(cmd);
        return waitForProcessTermination(api, processId);
    }

    private void installPlugin(File pluginFile) throws ServiceException {
        // Fetches the loaded plugin management command and turns its parameters into an install of
        // the given file.
        ServerPluginManagementCommandReference pluginCmd =
                (ServerPluginManagementCommandReference) api
                        .getServerCommandRefLoaded(PublicCommandKeys.PLUGIN_MANAGEMENT_COMMAND_KEY);
        ServerPluginManagementParameters cmdParams =
                (ServerPluginManagementParameters) pluginCmd.getCommandParameters();

        // The file is sent to the server as SOAP binary data named after the file.
        SOAPBinaryData bd = new SOAPBinaryData();
        DataSource ds = new FileDataSource(pluginFile);
        bd.dataHandler = new DataHandler(ds);
        bd.setDataName(pluginFile.getName());

        cmdParams.setOperation(ServerPluginManagementParameters.Operation.INSTALL_PLUGIN);
        cmdParams.setCpaFileToInstall(bd);

        // The returned process state is not used; failures arrive as exceptions from the wait.
        executeSync(pluginCmd);
    }

    public TransportPersistenceStructure forceGxIndex(final String urlString) throws GxDataNotFound {
        LOGGER.info("Force index of: " + urlString);
        final ClcObjectUrl objurl;
        try {
            // An unparsable URL becomes GxDataNotFound, and the cast accepts only object URLs.
            objurl = (ClcObjectUrl) ClcUrlFactory.createClcUrl(urlString);
        } catch (InvalidClcUrlException e) {
            throw new GxDataNotFound("Could not look up URL: " + urlString, e);
        }

        return getTransportPersistenceStructure(objurl);
    }

    /*
     * Given a URL, returns the TransportPersistenceStructure that has that URL.
     */
    protected TransportPersistenceStructure getTransportPersistenceStructure(final ClcObjectUrl objurl)
            throws GxDataNotFound {
        try {
            // Splits the URL into persistence model name and object path for the lookup; a
            // ServiceException from the server becomes GxDataNotFound.
            return getObjectFromPath(((ClcPersistenceEntry) objurl.getResource()).getPersistenceModel(),
                    ((ClcPersistenceEntry) objurl.getResource()).getObjectPath());
        } catch (ServiceException e) {
            throw new GxDataNotFound("Problem finding URL: " + objurl.asString(), e);
        }
    }

    private TransportPersistenceStructure getObjectFromPath(final String persistenceModelName, final List<String> path)
            throws ServiceException, GxDataNotFound {
        List<TransportPersistenceModel> pms = api.listPersistenceModels();

        // Takes the first model whose name is exactly equal; no match raises GxDataNotFound.
        String pmId = pms.stream().filter(pm -> persistenceModelName.equals(pm.getName()))
                .map(TransportPersistenceModel::getId).findFirst()
                .orElseThrow(() -> new GxDataNotFound("Persistence Model: " + persistenceModelName + " not found"));

        return getObjectFromNames(pmId, path);
    }

    private TransportPersistenceStructure getObjectFromNames(String pmId, List<String> path) throws ServiceException {
        // For each proper prefix of the path, resolves that prefix recursively and lists it when
        // it is a container, so every level above the target has been listed before the final
        // lookup. E.g. for ["a", "b"], prefix [] resolves the root; prefix ["a"] recurses, listing
        // the root again, and is listed; then the full path is fetched. An empty path skips the
        // loop.
        for (int i = 0; i < path.size(); i++) {
            final TransportPersistenceStructure o = this.getObjectFromNames(pmId, path.subList(0, i));
            if (o instanceof TransportPersistenceContainer) {
                this.api.list(pmId, o.getId(), false);
            }
        }
        return this.api.getObjectFromPath(path.toArray(new String[path.size()]), pmId, pmId);
    }

    public WorkflowsReferenceDataResolveResult updateWorkflowReferenceData(
            DirectControllable directControllable) throws GreenButtonSolutionError {
        // Creates a proxy for the reference data manager interface that runs its calls through the
        // facade, using this class's class loader.
        final IWorkflowReferenceDataManager wrdm = (IWorkflowReferenceDataManager) DirectCommandFactory.createServerProxy(
                IWorkflowReferenceDataManager.class, this.getClass().getClassLoader(), api);
        // Delegates the resolve to the proxy and returns its result; a GreenButtonSolutionError
        // from the call passes through.
        return wrdm.referenceDataGreenButtonResolveWorkflows(directControllable);
    }
}
