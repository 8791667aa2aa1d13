package com.valnorex.sky.workflow.executor.transfer;

import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeGeneticCode;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeTrimLinker;
import com.valnorex.sky.utilities.url.CloudDataPointer;
import com.valnorex.sky.utilities.url.CloudDataPointerFactory;
import com.valnorex.sky.utilities.url.HttpDataPointer;
import com.valnorex.sky.utilities.url.S3DataPointer;
import com.valnorex.sky.workflow.executor.WorkflowTaskSystemException;
import com.valnorex.sky.workflow.executor.WorkflowTaskUserException;
import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * This class contains functionality used to extract known URLs from the job parameters.
 *
 * There are two different way for finding URLs, either by looking at the workflow description (when present),
 * or using what the elements looks like.
 */
public final class UrlParameterHelper {

    /**
     * Parameter types are matched by simple class name, so the type strings in the workflow
     * description must equal these names exactly.
     */
    private static final String CLCFILEURL_TYPENAME = ValueTypeClcUrlFile.class.getSimpleName();
    private static final String CLCOBJECTURL_TYPENAME = ValueTypeClcUrlObject.class.getSimpleName();

    /**
     * Any parameter whose declared type is missing here is rejected, even if it holds no URL, so a
     * new value type must be added to this set before workflows can use it.
     */
    private static final Set<String> VALID_TYPENAMES = new HashSet<>(Arrays.asList(
            ValueTypeBoolean.class.getSimpleName(),
            ValueTypeByte.class.getSimpleName(),
            ValueTypeInteger.class.getSimpleName(),
            ValueTypeLong.class.getSimpleName(),
            ValueTypeDouble.class.getSimpleName(),
            ValueTypeString.class.getSimpleName(),
            ValueTypeEnum.class.getSimpleName(),
            ValueTypeGeneticCode.class.getSimpleName(),
            ValueTypePassword.class.getSimpleName(),
            ValueTypeSampleId.class.getSimpleName(),
            ValueTypeTrimLinker.class.getSimpleName(),
            ValueTypeClcUrlFile.class.getSimpleName(),
            ValueTypeClcUrlObject.class.getSimpleName()
    ));

    private UrlParameterHelper() {

    }

    /**
     * Extract URLs from the parameters of a job.
     * @param jobParameters parameters to scan for URLs
     * @param urlValidator  a validator to check URLs when no workflow description is given
     * @param workflowDescription the job's workflow description or null
     * @return A list of DataURL objects.
     */
    public static List<DataURL> extractUrlsFromParameters(
            Map<String, List<String>> jobParameters,
            UrlValidatorPort urlValidator,
            WorkflowDescription workflowDescription) {
        // Check argument
        Objects.requireNonNull(jobParameters);

        // A workflow description takes precedence over the validator. With neither, no URLs are
        // reported, even when parameters hold some.
        List<DataURL> urls;
        // Find URLs based on parameter type, either description or a validator
        if (workflowDescription != null) {
            urls = extractUrlsFromParametersUsingWorkflowDescription(jobParameters, workflowDescription);
        }
        else if (urlValidator != null) {
            urls = extractUrlsFromParametersUsingValidator(jobParameters, urlValidator);
        }
        else {
            urls = Collections.emptyList();
        }

        return urls;
    }

    /**
     * This generates the list of URLs from the job parameters using the URL validator to determine whether any
     * job parameter is a URL.

     * @param jobParameters parameters to scan for URLs
     * @param urlValidator  use this validator to check URLs
     * @return a list of DataURL objects.
     */
    public static List<DataURL> extractUrlsFromParametersUsingValidator(
            Map<String, List<String>> jobParameters, UrlValidatorPort urlValidator) {

        // New list with validated URLs objects
        List<DataURL> urls = new ArrayList<>();

        // Every value of every parameter is checked. The result order follows the map's iteration
        // order.
        for (Map.Entry<String, List<String>> entry : jobParameters.entrySet()) {

            for (String value : entry.getValue()) {

                // Check value for a valid URL
                if (urlValidator.isResourceLocation(value)) {

                    // Find out if there is an error with the URL
                    try {
                        // Only values the validator accepts as resource locations reach this
                        // check. Other values are skipped without error.
                        urlValidator.validateUrl(value);
                    }
                    catch (InvalidUrlException e) {
                        throw new WorkflowTaskUserException("Invalid URL used in parameter. URL: " + value, e);
                    }

                    // Here the kind is guessed from the file name alone, because no declared type
                    // is available.
                    S3ClcPersistenceReference reference = createPersistenceReferenceFromUri(value);
                    DataURL.Kind kind = detectKind(reference);
                    urls.add(DataURL.fromReference(reference, kind));
                }
            }
        }

        return urls;
    }

    /**
     * This generates the list of URLs from the job parameters using the workflow description to determine
     * whether a parameter is a URL.
     *
     * @param jobParameters parameters to scan for URLs
     * @param workflowDescription use the workflow description to check a job parameter is a URL parameter
     * @return a list of DataURL objects.
     */
    public static List<DataURL> extractUrlsFromParametersUsingWorkflowDescription(
            Map<String, List<String>> jobParameters, WorkflowDescription workflowDescription) {

        // New list with validated URLs objects
        List<DataURL> urls = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : jobParameters.entrySet()) {

            // Find the parameter
            String parameterName = entry.getKey();

            // First check if the parameter exist
            Optional<String> typename = getTypenameForParameter(parameterName, workflowDescription);
            // Every job parameter must be declared in the description, including parameters that
            // carry no URL.
            if (!typename.isPresent()) {
                throw new WorkflowTaskUserException("Cannot find parameter: " + parameterName);
            }
            else if (!VALID_TYPENAMES.contains(typename.get())) {
                throw new WorkflowTaskUserException("Unknown type for parameter: " + parameterName + ", type:" + typename.get());
            }

            // Next process URL type parameters
            if (isUrlType(typename.get())) {

                // Process all values
                for (String value : entry.getValue()) {
                    // Values of URL-typed parameters are parsed without any validator check.
                    S3ClcPersistenceReference reference = createPersistenceReferenceFromUri(value);
                    Optional<DataURL.Kind> kind = getKindForParameter(typename.get(), reference);
                    // The kind is always present here, because isUrlType already matched a file or
                    // object type.
                    urls.add(DataURL.fromReference(reference,
                            kind.orElseThrow(() -> new WorkflowTaskSystemException("Expected non empty URL parameter kind"))));
                }
            }
        }

        return urls;
    }

    static boolean isFileUrlType(String typename) {
        return CLCFILEURL_TYPENAME.equals(typename);
    }

    static boolean isObjectUrlType(String typename) {
        return CLCOBJECTURL_TYPENAME.equals(typename);
    }

    static boolean isUrlType(String typename) {
        return isObjectUrlType(typename) || isFileUrlType(typename);
    }


    /**
     * Inputs are searched before parameters, so a name declared in both takes the input's type.
     * Within each list the first match wins.
     */
    static Optional<String> getTypenameForParameter(String parameter, WorkflowDescription workflowDescription) {
        // Try and find in inputs
        Optional<String> typename = workflowDescription.getInputs().getInput().stream()
                .filter(i -> i.getName().equals(parameter))
                .findFirst()
                .map(i -> i.getType());

        if (typename.isPresent()) {
            return typename;
        }

        // Not found in inputs try parameters
        return workflowDescription.getParameters().getParameter().stream()
                .filter(p -> p.getName().equals(parameter))
                .findFirst()
                .map(i -> i.getType());
    }

    /**
     * The result is empty only for types that are not URL types.
     */
    static Optional<DataURL.Kind> getKindForParameter(String typename, S3ClcPersistenceReference reference) {
        if (isFileUrlType(typename)) {
            return Optional.of(detectFileKind(reference));
        }
        else if (isObjectUrlType(typename)) {
            return Optional.of(DataURL.Kind.INPUT);
        }
        return Optional.empty();
    }

    static DataURL.Kind detectFileKind(S3ClcPersistenceReference reference) {
        // Check if either an export or an import
        String localFileName = reference.getLocalFileName();
        // An empty file name means the key or path ends in "/", or the S3 key is null. Such a
        // folder location is treated as an export target. Example: "dir/out/" gives EXPORT, and
        // "dir/reads.fastq" gives IMPORT.
        if (!localFileName.isEmpty()) {
            return DataURL.Kind.IMPORT;
        }
        else {
            return DataURL.Kind.EXPORT;
        }
    }

    static DataURL.Kind detectKind(S3ClcPersistenceReference reference) {
        // A ".clc" file is always an input, whatever its location. Only the validator path uses
        // this, while the description path takes the kind from the declared type.
        if (reference.getLocalFileName().endsWith(".clc")) {
            return DataURL.Kind.INPUT;
        }
        return detectFileKind(reference);
    }

    /**
     * This converts the resource location string into a S3ClcPersistenceReference using a parse method
     *
     * @param uriStr resource location to parse
     * @return a S3ClcPersistenceReference corresponding to the resource location given in {@code uriStr}
     */
    static S3ClcPersistenceReference createPersistenceReferenceFromUri(String uriStr) {

        CloudDataPointer cloudDataPointer = CloudDataPointerFactory.parse(uriStr);

        if (cloudDataPointer instanceof S3DataPointer) {
            S3DataPointer s3DataPointer = (S3DataPointer)cloudDataPointer;
            String key = s3DataPointer.getKey();
            // A pointer with no key gives an empty folder and file name, which detectFileKind
            // turns into EXPORT.
            if (key == null) {
                return new S3ClcPersistenceReference("", "", uriStr);
            }
            // The folder keeps its trailing slash, and all leading slashes are trimmed. Example:
            // key "/data/run1/reads.fastq" gives folder "data/run1/" and file "reads.fastq". A key
            // with no slash gives folder "" and the whole key as file name.
            String localFolderSubPath = key.substring(0, key.lastIndexOf("/") + 1);
            localFolderSubPath = StringUtils.trimLeadingCharacter(localFolderSubPath,'/');
            String localFileName = key.substring(key.lastIndexOf("/") + 1);
            return new S3ClcPersistenceReference(localFolderSubPath, localFileName, uriStr);
        } else if (cloudDataPointer instanceof HttpDataPointer) {
            HttpDataPointer httpDataPointer = (HttpDataPointer)cloudDataPointer;
            String path = httpDataPointer.getPath();
            String localFolderSubPath = path.substring(0, path.lastIndexOf("/") + 1);
            localFolderSubPath = StringUtils.trimLeadingCharacter(localFolderSubPath,'/');
            String localFileName = path.substring(path.lastIndexOf("/") + 1);
            return new S3ClcPersistenceReference(localFolderSubPath, localFileName, uriStr);
        } else {
            // Other pointer types fail with IllegalArgumentException, not a workflow task
            // exception, and it passes unwrapped out of both extract methods.
            throw new IllegalArgumentException("Expected either a S3DataPointer or HttpDataPointer, got " + cloudDataPointer.getClass());
        }
    }
}
