/*
 * Turns a Swagger spec into GeneXus XML objects by mapping Swagger types onto GeneXus types and
 * reshaping the codegen models and operations before the templates render them. The model hooks
 * fill shared state: lower-cased model names (sdtNames, arraySdtNames), enum domains, level
 * nesting read from x-gx-level, and a module tree built from dotted class names. The operation
 * hooks then read that state to sort each parameter, return value and response into "bas", "ext",
 * "Domain" or "sdt" and to strip module prefixes. Name clashes are avoided with the "_", "IN" and
 * "Api" suffixes and the "d_" and "value_" prefixes. Results reach the templates through
 * additionalProperties and through codegen fields such as nickname, notes, example, baseName and
 * isEnum, which are reused to carry other data.
 */
package genexus.codegen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.codegen.CodegenConfig;
import io.swagger.codegen.CodegenModel;
import io.swagger.codegen.CodegenOperation;
import io.swagger.codegen.CodegenParameter;
import io.swagger.codegen.CodegenProperty;
import io.swagger.codegen.CodegenResponse;
import io.swagger.codegen.CodegenSecurity;
import io.swagger.codegen.CodegenType;
import io.swagger.codegen.DefaultCodegen;
import io.swagger.codegen.SupportingFile;
import io.swagger.models.Operation;
import io.swagger.models.properties.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class GenexusGenerator extends DefaultCodegen implements CodegenConfig {

    /**
     * Module tree built by addParentModules from dotted model names; each entry is unique by name
     * and parent, and the list is published as "modules".
     */
    private List<Module>    modules;
    /**
     * Full dotted module names such as "Api.Pets"; getDataTypeAndModuleForSDT uses them to split a
     * model type from its module.
     */
    private List<String>    moduleNames;
    /**
     * Mapped types that are classified as "bas" and treated as primitive.
     */
    private List<String>    baseTypes;
    /**
     * Mapped types that are classified as "ext" and are also treated as primitive.
     */
    private List<String>    extTypes;
    /**
     * Enum domains, deduplicated by name only through Domain.equals, so the first enum seen under
     * a given name keeps its values; published as "domains".
     */
    private List<Domain>    domains;
    /**
     * Lower-cased model names; used to prefix enums that share a model's name and to rename
     * operations that would clash with a model.
     */
    private HashSet<String> sdtNames;
    /**
     * Maps each lower-cased array model name to its arrayModelType, so a return or response of
     * that model is replaced by the item type and flagged as a list.
     */
    private HashMap<String, String> arraySdtNames;
    /**
     * Set whenever a type maps to JsonObject; each such mapping replaces it with a new instance
     * that has new GUIDs.
     */
    private JsonObject      jsonObject;
    /**
     * Parameter names that fixCollidingParameterName refuses, appending collisionSufix to them.
     */
    private List<String>    varNames;
    private String collisionSufix = "IN";

    @Override
    public CodegenType getTag() {
        return CodegenType.CLIENT;
    }

    @Override
    public String getName() {
        return "genexus";
    }

    @Override
    public String getHelp() {
        return "Generates a Genexus client library.";
    }

    /**
     * Registers templates, supporting files, reserved words and the type mapping; the five GUIDs
     * are drawn once per generator instance and differ on every run.
     */
    public GenexusGenerator() {
        super();

        this.modules    = new ArrayList<Module>();
        this.moduleNames = new ArrayList<String>();
        this.domains    = new ArrayList<Domain>();
        this.sdtNames = new HashSet<String>();
        this.arraySdtNames = new HashMap<String, String>();
        this.jsonObject = null;

        supportsInheritance = true;

        outputFolder          = "generated-code/Genexus";
        templateDir           = "genexus";
        embeddedTemplateDir   = "genexus";
        // Each model and each API group is rendered to its own .xml file from these templates.
        modelTemplateFiles.put("model.mustache", ".xml");
        apiTemplateFiles.put("api.mustache", ".xml");

        // Reserved words are all lower-case; toVarName and toParamName compare the raw name
        // case-sensitively, while addOperationToGroup compares the lower-cased operation id.
        reservedWords = new HashSet<String>();
        reservedWords.add("folders");
        reservedWords.add("apiresponse");
        reservedWords.add("callapi");
        reservedWords.add("modules");
        reservedWords.add("apibaseurl");
        reservedWords.add("tojsonformat");
        reservedWords.add("domains");
        reservedWords.add("jsonobject");
        reservedWords.add("execute");
        reservedWords.add("release");
        reservedWords.add("cleanup");
        reservedWords.add("initialize");

        // Fixed files written once to the output root, alongside the per-model and per-API files.
        supportingFiles.add(new SupportingFile("folders.mustache", "", "Folders.xml"));
        supportingFiles.add(new SupportingFile("callApi.mustache", "", "CallApi.xml"));
        supportingFiles.add(new SupportingFile("apiResponse.mustache", "", "ApiResponse.xml"));
        supportingFiles.add(new SupportingFile("modules.mustache", "", "Modules.xml"));
        supportingFiles.add(new SupportingFile("baseURL.mustache", "", "ApiBaseUrl.xml"));
        supportingFiles.add(new SupportingFile("toJsonFormat.mustache", "", "ToJsonFormat.xml"));
        supportingFiles.add(new SupportingFile("domains.mustache", "", "Domains.xml"));
        supportingFiles.add(new SupportingFile("jsonObject.mustache", "", "JsonObject.xml"));

        additionalProperties.put("apiGuid", getNewGuid());
        additionalProperties.put("modelGuid", getNewGuid());
        additionalProperties.put("clientGuid", getNewGuid());
        additionalProperties.put("clientApiGuid", getNewGuid());
        additionalProperties.put("baseUrlGuid", getNewGuid());

        // Keys are Swagger types or formats, and getDataType tries the format first; "object" maps
        // to JsonObject, which is neither a base nor an ext type and is therefore classified as
        // "sdt".
        typeMapping.put("integer", "Numeric");
        typeMapping.put("uuid", "GUID");
        typeMapping.put("long", "Numeric");
        typeMapping.put("double", "Numeric");
        typeMapping.put("number", "Numeric");
        typeMapping.put("float", "Numeric");
        typeMapping.put("BigDecimal", "Numeric");
        typeMapping.put("string", "VarChar");
        typeMapping.put("boolean", "Boolean");
        typeMapping.put("date", "Date");
        typeMapping.put("DateTime", "DateTime");
        typeMapping.put("level", "Level");
        typeMapping.put("file", "File");
        typeMapping.put("binary", "VarChar");
        typeMapping.put("ByteArray", "VarChar");
        typeMapping.put("object", "JsonObject");
        typeMapping.put("map", "Properties");

        baseTypes = new ArrayList<String>(Arrays.asList("Numeric", "VarChar", "Boolean", "GUID", "DateTime", "Date"));
        extTypes = new ArrayList<String>(Arrays.asList("File", "Properties"));

        // Replaces the inherited import mapping with an empty map.
        importMapping = new HashMap<String, String>();
        varNames = new ArrayList<String>(Arrays.asList(
            "HttpMessage",
            "IsSuccess",
            "localFileFormParams",
            "localVarFormParams",
            "localVarStatusCode",
            "localVarResponse",
            "localVarQueryParams",
            "localVarPathParams",
            "localVarPath"));
    }

    /**
     * Returns the raw Swagger type, so the GeneXus mapping is applied later through getDataType.
     */
    @Override
    public String getTypeDeclaration(Property p) {
        return getSwaggerType(p);
    }

    private String getDataType(String swaggerType) {
        return getDataType(swaggerType, null);
    }

    /**
     * A format wins when it is non-null, non-empty and mapped; otherwise the type is mapped if
     * known, else kept. ("string","uuid") gives "GUID", while ("integer","int64") falls back to
     * "integer" and gives "Numeric". Mapped names such as "Numeric" or "Date" are not keys and
     * pass through unchanged, and "DateTime" maps to itself, so mapping a value twice gives the
     * same result. A null type with no usable format returns null.
     */
    private String getDataType(String swaggerType, String format) {
        String dataType = swaggerType;
        if(!(format == null || format == "" || !typeMapping.containsKey(format))) {
            dataType = typeMapping.get(format);
        } else if(typeMapping.containsKey(dataType)) {
            dataType = typeMapping.get(dataType);
        }
        if(dataType != null) {
            // Every mapping to JsonObject publishes a new instance, so the templates see the GUIDs
            // from the last such call.
            if (dataType.equals("JsonObject")) {
                jsonObject = new JsonObject();
                additionalProperties.put("jsonObject", jsonObject);
            }
            // Dashes become underscores, for example "pet-store" becomes "pet_store".
            return dataType.replaceAll("-","_");
        }
        return dataType;
    }

    @Override
    public String toVarName(String name) {
        if (reservedWords.contains(name)) {
            name = escapeReservedWord(name);
        }
        return name.replaceAll("-","_").replaceAll(" ","_");
    }

    @Override
    public String toParamName(String name) {
        if (reservedWords.contains(name)) {
            return escapeReservedWord(name);
        }
        return name.replaceAll("-","_").replaceAll("\\.","_");
    }

    @Override
    public String escapeReservedWord(String name) {
        return name + "_";
    }

    @Override
    public void addOperationToGroup(String tag, String resourcePath, Operation operation, CodegenOperation co, Map<String, List<CodegenOperation>> operations) {
        co.operationId = (co.operationId.substring(0, 1).toUpperCase() + co.operationId.substring(1)).replace(".", "");
        // When a group already exists under that id, the id is rebuilt from the HTTP method and
        // path by createNewTag; otherwise it is only sanitized.
        List<CodegenOperation> opList = operations.get(co.operationId);
        if (opList != null) {
            co.operationId = createNewTag(co);
        } else {
            co.operationId = sanitizeName(co.operationId);
        }
        // An id equal, ignoring case, to a model name or a reserved word gets "Api" appended, so
        // "Pet" becomes "PetApi" when a model "Pet" exists.
        if (sdtNames.contains(co.operationId.toLowerCase()) || reservedWords.contains(co.operationId.toLowerCase())) {
            co.operationId = co.operationId + "Api";
        }
        // The put replaces any group already stored under the final id.
        opList = new ArrayList<>();
        opList.add(co);
        operations.put(co.operationId, opList);
    }

    /**
     * Drops the braces, joins the method in "Get" form with the path, and initial-caps each "/"
     * segment, turning every underscore plus the next letter into a capital. GET /pets/{pet_id}
     * gives "Get", "Pets" and "PetId", so "GetPetsPetId". For the root path "/", "Get//" splits to
     * ["Get"], giving "rootGet".
     */
    private String createNewTag(CodegenOperation co) {
        String pathName = co.path.replaceAll("\\{","").replaceAll("\\}","");
        String[] paths = (co.httpMethod.substring(0, 1) + co.httpMethod.substring(1).toLowerCase() + "/" + pathName).split("/");
        StringBuilder sb = new StringBuilder();
        if ("/".equals(pathName)) {
            sb.append("root");
        }
        for (String part : paths) {
            if (part.length() > 0) {
                part = initialCaps(part);
                while (part.contains("_")) {
                    int pos = part.indexOf("_");
                    part = part.substring(0, pos) + initialCaps(part.substring(pos + 1));
                }
            }
            sb.append(part);
        }
        return sanitizeName(sb.toString());
    }

    @Override
    public String sanitizeName(String name){
        name = name.replaceAll("\\{","_").replaceAll("\\}","");
        return super.sanitizeName(name);
    }

    @Override
    protected String getOrGenerateOperationId(Operation operation, String path, String httpMethod) {
        String nickname = operation.getOperationId();
        if (StringUtils.isBlank(nickname)) {
            nickname = httpMethod.substring(0, 1).toUpperCase() + httpMethod.substring(1).toLowerCase();
            String[] items = null;

            if (path.contains("{") || path.contains("/") || path.contains("-")) {
                items = path.split("[\\{\\}/-]");
            }

            for (String item : items) {
                if (!item.isEmpty()) {
                    nickname = nickname + item.substring(0, 1).toUpperCase() + item.substring(1);
                }
            }

            LOGGER.warn("Empty operationId found for path: " + httpMethod + " " + path + ". Renamed to auto-generated operationId: " + nickname);
        } else {
            nickname = initialCaps(nickname);
        }

        return nickname;
    }

    /**
     * True when the lower-cased id ends with post, put, get or delete, for example "findPetGET".
     */
    private boolean includesHttpMethod(String operationId) {
        String operationIdLC = operationId.toLowerCase();
        return operationIdLC.endsWith("post") || operationIdLC.endsWith("put") || operationIdLC.endsWith("get") || operationIdLC.endsWith("delete");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> postProcessOperations(Map<String, Object> objs) {
        Map<String, Object> operations = (Map<String, Object>)objs.get("operations");
        // A fresh GUID for each API file.
        objs.put("guid", getNewGuid());

        if (operations != null) {
            List<CodegenOperation> ops = (List<CodegenOperation>)operations.get("operation");

            for (CodegenOperation operation : ops) {
                // Only the first consumed media type is checked; when it is application/json the
                // consumes flag is cleared, and any other first type keeps it.
                if(operation.hasConsumes &&
                   operation.consumes.get(0).get("mediaType").equals("application/json")){
                    operation.hasConsumes = false;
                }
                defineReturnInOperation(operation);
                for(CodegenResponse r : operation.responses){
                    // Escaped quotes in response messages become single quotes, so say \"hi\"
                    // becomes say 'hi'.
                    r.message = r.message.replaceAll("\\\\\"", "'");
                }
                defineResponseTypeUnique(operation, operation.returnType);
                for (CodegenParameter param : operation.allParams) {
                    // Empty names are filled before the collision check, which reads paramName.
                    fixEmptyCodeParameterName(param);
                    fixCollidingParameterName(param, operation);
                    String dataType = getDataType(param.dataType, param.dataFormat);
                    // The example field is reused to carry extra XML properties built from the
                    // mapped type and the original type string, before dataType is overwritten.
                    param.example = extraProperties(dataType, param.dataType);
                    param.dataType = dataType;
                    // baseName is cleared here; only "sdt" parameters get it back as their module
                    // name in defineParameterTypeInOperation.
                    param.baseName = null;
                    param.hasValidation = false;
                    // Order matters: the domain step sets baseType to "Domain" and isEnum to
                    // false, so a later isEnum of true marks a List, and classification skips
                    // domains.
                    defineDomainsInOperation(param);
                    defineCollectionsInOperation(param);
                    defineParameterTypeInOperation(param);
                }
                setDataType(operation.pathParams,operation);
                setDataType(operation.queryParams,operation);
                setDataType(operation.bodyParams,operation);
                setDataType(operation.headerParams,operation);
                setDataType(operation.formParams,operation);
                // Security scheme names are made identifier-like with normalizeName.
                normalizeNames(operation.authMethods);
                for (CodegenParameter body : operation.bodyParams) {
                    // Body parameters whose mapped type is a base type are marked primitive.
                    if(isBasType(body.dataType)){
                        body.isPrimitiveType = true;
                    }
                }
                // "POST" becomes "Post".
                operation.httpMethod = operation.httpMethod.substring(0, 1) + operation.httpMethod.substring(1).toLowerCase();
                // isResponseBinary is reused as a flag that is true exactly when the operation
                // declares one response.
                operation.isResponseBinary = (operation.responses.size() == 1);
            }
        }

        return objs;
    }

    /**
     * Maps the types of one parameter list and applies the same name suffixes and prefix as the
     * main loop. A "List" type is replaced by its item type.
     */
    private void setDataType(List<CodegenParameter> list, CodegenOperation operation){
        for (CodegenParameter param: list) {
            fixCollidingParameterName(param, operation);
            // An enum parameter named like a model takes the "d_" prefix of its domain, as in
            // defineDomainsInOperation.
            if(param.isEnum && param._enum != null && sdtNames.contains(param.paramName.toLowerCase())){
                param.paramName = "d_" + param.paramName;
            }
            // Already mapped names pass through getDataType unchanged, so remapping a parameter
            // that was also handled in allParams keeps its type.
            param.dataType = getDataType(param.dataType, param.dataFormat);
            if(param.dataType.equals("List")){
                param.dataType = getDataType(param.baseType);
            }
        }
    }

    /**
     * The set is seeded with the operation's return type. Each response type is mapped, with List
     * replaced by its item type, then classified. simpleType is true only for the first
     * non-primitive response of each type other than the return type: with return Pet and
     * responses Pet, Error, Error, the flags are false, true, false.
     */
    private void defineResponseTypeUnique(CodegenOperation operation, String returnType){
        HashSet<String> returnTypes = new HashSet<String>();
        returnTypes.add(returnType);
        for(CodegenResponse r : operation.responses){
            String dataType = getDataType(r.dataType);
            if(dataType != null && dataType.equals("List")){
                dataType = getDataType(r.baseType);
            }
            r.dataType = dataType;
            defineParameterTypeInResponse(r);
            if(!r.primitiveType && !returnTypes.contains(r.dataType)){
                returnTypes.add(r.dataType);
                r.simpleType = true;
            }else{
                r.simpleType = false;
            }
        }
    }

    /**
     * An enum parameter becomes a reference to a domain named after it. For example, "status" of
     * VarChar with [available, sold] yields Domain("status", "VarChar", ...) and dataType
     * "status", while datatypeWithEnum keeps "VarChar". A second enum with the same name reuses
     * the first domain's values. uniqueItems and hasValidation are reused as flags.
     */
    private void defineDomainsInOperation(CodegenParameter param){
        if (param.isEnum && param._enum != null) {
            if(this.sdtNames.contains(param.paramName.toLowerCase())){
                param.paramName = "d_" + param.paramName;
            }
            Domain domain = new Domain(param.paramName, param.dataType, param._enum);
            if (!this.domains.contains(domain)) {
                this.domains.add(domain);
            }
            param.baseType = "Domain";
            param.datatypeWithEnum = param.dataType;
            param.dataType = param.paramName;
            param.isEnum = false;
            param.isPrimitiveType = false;
            param.uniqueItems = true;
            param.hasValidation = true;
        }
    }

    /**
     * isEnum is reused to flag a collection, and the parameter takes its item type as dataType.
     */
    private void defineCollectionsInOperation(CodegenParameter param){
        if(param.dataType.equals("List")){
            param.isEnum = true;
            param.dataType = getDataType(param.baseType);
        }
    }

    /**
     * An empty name becomes the description with spaces removed, so "page size" becomes
     * "pagesize"; without a description it becomes a random GUID.
     */
    private void fixEmptyCodeParameterName(CodegenParameter param){
        if(param.paramName.isEmpty()){
            if(param.description != null && !param.description.isEmpty()){
                param.paramName = param.description.replace(" ","");
            }else{
                param.paramName = this.getNewGuid();
            }
        }
    }

    /**
     * Appends collisionSufix to listed names, so "localVarPath" becomes "localVarPathIN", and to
     * names equal to the return type ignoring case, so "pet" becomes "petIN" when the return type
     * is "Pet".
     */
    private void fixCollidingParameterName(CodegenParameter param, CodegenOperation operation){
        if(varNames.contains(param.paramName)){
            param.paramName = param.paramName + collisionSufix;
        }
        if(operation.returnType != null){
            if(param.paramName.toLowerCase().equals(operation.returnType.toLowerCase())) {
                param.paramName = param.paramName + collisionSufix;
            }
        }
    }

    /**
     * notes is reused for the extra XML properties and nickname for the module name, which stays
     * null unless the return is an "sdt" in a module. A List return takes its item type and sets
     * isListContainer.
     */
    private void defineReturnInOperation(CodegenOperation operation){
        if(operation.returnType != null){
            String type = operation.returnType;
            String returnType = getDataType(type);
            operation.notes = extraProperties(returnType, type);
            operation.returnType = returnType;
            operation.nickname = null;
            if(operation.returnType.equals("List")){
                operation.returnType = getDataType(operation.returnBaseType);
                operation.isListContainer = true;
            }

            if (isBasType(operation.returnType)) {
                operation.returnBaseType = "bas";
                operation.returnTypeIsPrimitive = true;

            } else if (isExtType(operation.returnType)) {
                operation.returnBaseType = "ext";
                operation.returnTypeIsPrimitive = true;

            } else {
                operation.returnBaseType = "sdt";
                operation.returnTypeIsPrimitive = false;

                // The module prefix is removed from the type name and the module moves into
                // nickname.
                String[] returnTypes = getDataTypeAndModuleForSDT(operation.returnType);
                operation.returnType = returnTypes[0];
                operation.nickname = returnTypes[1];

                String lowerType = operation.returnType.toLowerCase();
                // A return of an array model, for example "Pets" with arrayModelType "Pet",
                // becomes "Pet" with isListContainer set.
                if(arraySdtNames != null && arraySdtNames.containsKey(lowerType)){
                    operation.returnType = arraySdtNames.get(lowerType);
                    operation.isListContainer = true;
                }
            }
        }
    }

    /**
     * A null baseType becomes "" so the equals check works. Domain parameters keep their
     * classification. "sdt" parameters lose their module prefix, and baseName is reused to hold
     * the module name, which is null when there is none.
     */
    private void defineParameterTypeInOperation(CodegenParameter param){
        if(param.baseType == null){
            param.baseType = "";
        }
        if(!param.baseType.equals("Domain")){
            if (isBasType(param.dataType)) {
                param.baseType = "bas";
                param.isPrimitiveType = true;

            } else if (isExtType(param.dataType)) {
                param.baseType = "ext";
                param.isPrimitiveType = true;

            } else {
                param.baseType = "sdt";
                param.isPrimitiveType = false;

                String[] paramTypes = getDataTypeAndModuleForSDT(param.dataType);
                param.dataType = paramTypes[0];
                param.baseName = paramTypes[1];
            }
        }
    }

    /**
     * A response of type "array" is treated as primitive without getting a baseType. Model
     * responses lose their module prefix, and array models are replaced by their element type.
     */
    private void defineParameterTypeInResponse(CodegenResponse cres){
        // A null dataType leaves baseType and primitiveType as they were.
        if(cres.dataType != null){
            if(cres.dataType.equals("array")){
                cres.primitiveType = true;
            }else if (isBasType(cres.dataType)) {
                cres.baseType = "bas";
                cres.primitiveType = true;
            } else if (isExtType(cres.dataType)) {
                cres.baseType = "ext";
                cres.primitiveType = true;
            } else {
                cres.baseType = "sdt";
                cres.primitiveType = false;
                cres.dataType = getDataTypeAndModuleForSDT(cres.dataType)[0];

                String lowerType = cres.dataType.toLowerCase();
                if(arraySdtNames != null && arraySdtNames.containsKey(lowerType)){
                    cres.dataType = arraySdtNames.get(lowerType);
                    cres.isListContainer = true;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> postProcessModels(Map<String, Object> objs) {
        // Fresh GUIDs for each model file and its level.
        objs.put("guid", this.getNewGuid());
        objs.put("levelGuid", this.getNewGuid());
        List<Map<String, Object>> models = (List<Map<String, Object>>)objs.get("models");

        for (Map<String, Object> _mo : models) {
            CodegenModel cm = (CodegenModel)_mo.get("model");
            cm.name = cm.classname;
            // Puts a space between a lower-case and an upper-case letter, so "PetOwner" becomes
            // "Pet Owner".
            cm.description = descriptionFromName(cm.classname);
            String lowerName = cm.name.toLowerCase();
            if(!this.sdtNames.contains(lowerName)){
                this.sdtNames.add(lowerName);
            }
            if (cm.isArrayModel != null && cm.isArrayModel) {
                // The first array model registered under a lower-cased name wins.
                if(!this.arraySdtNames.containsKey(lowerName)){
                    this.arraySdtNames.put(lowerName, cm.arrayModelType);
                }
            }
            // Runs before the loop so that the property added to a var-less model is processed
            // like the others.
            addPropertiesToModel(cm);

            for(CodegenProperty cp : cm.allVars) {
                cp.description = descriptionFromName(cp.name);
                // baseName is reused to give each property a fresh GUID.
                cp.baseName = this.getNewGuid();
                cp.datatype = getDataType(cp.datatype, cp.dataFormat);
                // Cleared so that defineVarTypeInModel classifies the property unless the domain
                // step sets "Domain".
                cp.baseType = "";
                cp.example = null;
                // Captured before the domain step can add "d_", so an enum "status" renamed to
                // "d_status" still carries idJsonName "status".
                String jsonName = cp.name;

                defineDomainsInModel(cp);
                defineCollectionsInModel(cp);
                defineVarTypeInModel(cp);

                // complexType is replaced by the extra XML properties. With a null original
                // complexType nothing is added, and a "matrix" property gets AttNumDim appended.
                cp.complexType = extraProperties(cp.datatype, cp.complexType);
                // When a JSON name had to be normalized or prefixed, the original name is kept in
                // an idJsonName property so serialization still uses it.
                String nameNormalized = normalizeName(cp.name);
                if(!jsonName.equals(nameNormalized)) {
                    cp.complexType = cp.complexType + extraJsonNameProperties(jsonName);
                    cp.name = nameNormalized;
                }
            }
        }
        additionalProperties.put("domains", this.domains);
        return objs;
    }

    /**
     * Only for models with hasVars false: the model JSON, with line breaks removed, is parsed, and
     * the first "type" value found in the tree becomes one property named after the model. A model
     * JSON of {"type":"string"} therefore gains a VarChar property. When no "type" exists, get(0)
     * throws and the catch prints the message, leaving the model without vars.
     */
    private void addPropertiesToModel(CodegenModel cm){
        if (cm.hasVars != null && cm.hasVars == false ){
            String mj = cm.modelJson.replaceAll("(\\r|\\n)", "");
            ObjectMapper mapper = new ObjectMapper();
            List<String> types = null;
            try {
                JsonNode rootNode = mapper.readTree(mj);
                types = rootNode.findValuesAsText("type");
                if(types != null) {
                    CodegenProperty cp = new CodegenProperty();
                    cp.name = cm.classname;
                    cp.datatype = getDataType(types.get(0));
                    cp.complexType = types.get(0);
                    cp.datatypeWithEnum = cp.datatype;
                    cm.allVars.add(cp);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * The model-property counterpart of defineDomainsInOperation: the domain is built from the
     * mapped datatype, and the property's datatype becomes the domain name.
     */
    private void defineDomainsInModel(CodegenProperty cp){
        if (cp.isEnum && cp._enum != null) {
            if(sdtNames.contains(cp.name.toLowerCase())){
                cp.name = "d_" + cp.name;
            }
            cp.baseType = "Domain";
            Domain domain = new Domain(cp.name, cp.datatype, cp._enum);
            if (!this.domains.contains(domain)) {
                this.domains.add(domain);
            }
            cp.datatype = cp.name;
            cp.isEnum = false;
            cp.isPrimitiveType = false;
        }
    }

    /**
     * A List property takes its type from complexType, with isEnum reused as a collection flag.
     * For an array of arrays, complexType becomes "matrix" and the type comes from the inner
     * items, with isEnum cleared, so an array of arrays of Pet gets datatype Pet.
     */
    private void defineCollectionsInModel(CodegenProperty cp){
        if(cp.datatypeWithEnum.equals("List") || cp.datatype.equals("List")){
            cp.isEnum = true;
            cp.datatype = getDataType(cp.complexType);
            CodegenProperty items = cp.items;
            if(items != null && items.datatype.equals("array")){
                cp.complexType = "matrix";
                cp.datatype = getDataType(items.items.complexType);
                cp.isEnum = false;
            }
        }
    }

    /**
     * Same classification as for parameters, except that "sdt" properties keep their module name
     * in the reused example field.
     */
    private void defineVarTypeInModel(CodegenProperty cp){
        if(!cp.baseType.equals("Domain")){
            if (isBasType(cp.datatype)) {
                cp.baseType = "bas";
                cp.isPrimitiveType = true;

            } else if (isExtType(cp.datatype)) {
                cp.baseType = "ext";
                cp.isPrimitiveType = true;

            } else {
                cp.baseType = "sdt";
                cp.isPrimitiveType = false;
                String[] dataTypes = getDataTypeAndModuleForSDT(cp.datatype);
                cp.datatype = dataTypes[0];
                cp.example = dataTypes[1];
            }
        }
    }

    @Override
    public Map<String, Object> postProcessAllModels(Map<String, Object> allModels) {
        Map<String, CodegenModel> modelsByName = indexAllModelsByName(allModels);
        defineSDTLevelsInModels(modelsByName);
        defineModulesForSDTs(modelsByName.values());
        additionalProperties.put("modules", modules);

        return allModels;
    }

    @SuppressWarnings("unchecked")
    private Map<String, CodegenModel> indexAllModelsByName(Map<String, Object> allModels){
        Map<String, CodegenModel> models = new HashMap<String, CodegenModel>();

        for(Map.Entry<String, Object> _entry : allModels.entrySet()) {
            String modelName = _entry.getKey();
            String name = toModelName(modelName);
            Map<String, Object> mo = (Map<String, Object>)_entry.getValue();

            for(Map<String, Object> _mo : (List<Map<String, Object>>)mo.get("models")) {
                models.put(name, (CodegenModel)_mo.get("model"));
            }
        }
        return models;
    }

    /**
     * A model whose x-gx-level names another model's classVarName becomes a level of that parent.
     * The parent's property of the child's type is removed, and if that property is an array the
     * child gets hasEnums (reused) and its items' description as defaultValue. The child then
     * keeps only the last dotted segment of its classname and is prepended to the parent's
     * interfaces and interfaceModels.
     */
    private void defineSDTLevelsInModels(Map<String, CodegenModel> models){
        CodegenModel cmp = null;
        for(CodegenModel cm : models.values()) {
            cmp = getParentLevel(cm, models);
            if(cmp != null){
                cm.vendorExtensions = null;
                cm.parent = cmp.name;
                if(cmp.interfaces == null){
                    cmp.interfaces = new ArrayList<String>();
                }
                for(CodegenProperty cp : cmp.allVars){
                    if(cp.datatype.equalsIgnoreCase(cm.classname)){
                        if(cp.datatypeWithEnum.equals("array")){
                            cm.hasEnums = true;
                            cm.defaultValue = cp.items.description;
                        }
                        // The break is required: removing from allVars inside a for-each and then
                        // continuing would throw ConcurrentModificationException.
                        cmp.allVars.remove(cp);
                        break;
                    }
                }
                String[] nameGroups = cm.classname.split("[.]");
                // "a.b.Child" becomes "Child"; an undotted name is kept as it is.
                if(nameGroups.length > 0){
                    cm.classname = nameGroups[nameGroups.length - 1];
                }
                cmp.interfaces.add(0, cm.classname);
                if(cmp.interfaceModels == null){
                    cmp.interfaceModels = new ArrayList<CodegenModel>();
                }
                cmp.interfaceModels.add(0, cm);
            }
        }
    }

    /**
     * Uses the first x-gx-level value found anywhere in the model JSON and compares it exactly
     * with each classVarName. It returns null when there is no value, no match or a parse error.
     */
    private CodegenModel getParentLevel(CodegenModel model, Map<String, CodegenModel> models){
        String mj = model.modelJson.replaceAll("(\\r|\\n)", "");
        ObjectMapper mapper = new ObjectMapper();
        List<String> xgxLevels = null;
        CodegenModel cmp = null;
        try {
            JsonNode rootNode = mapper.readTree(mj);
            xgxLevels = rootNode.findValuesAsText("x-gx-level");
            if(!xgxLevels.isEmpty()){
                String pLevel = xgxLevels.get(0);
                for(CodegenModel cm : models.values()) {
                    if(cm.classVarName.equals(pLevel)){
                        cmp = cm;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            cmp = null;
        }
        return cmp;
    }

    /**
     * A top-level model with a dotted name such as "Api.Pets.Dog" becomes "Dog" in module
     * "Api.Pets", with vendorExtensions "module" and "guidM". Every prefix module is registered,
     * and the full name is added to moduleNames once. Undotted models get null vendorExtensions.
     */
    private void defineModulesForSDTs(Collection<CodegenModel> models){
        for(CodegenModel cm : models) {
            if(cm.parent == null){
                String[] groups = cm.classname.split("[.]");
                if(groups.length > 1){
                    cm.classname = groups[groups.length - 1];
                    String mName = groups[0];
                    for(int i = 1; i < groups.length - 1; i++)
                    {
                        mName = mName + "." + groups[i];
                    }
                    cm.vendorExtensions = new LinkedHashMap<String, Object>();
                    cm.vendorExtensions.put("module", mName);
                    // The lookup key has no GUID; Module.equals ignores guidM, so indexOf finds
                    // the registered module that carries the GUID.
                    Module module = generateModule(mName);
                    if(!modules.contains(module)){
                        addParentModules(mName);
                    }
                    Module moduleparent = modules.get(modules.indexOf(module));
                    cm.vendorExtensions.put("guidM", moduleparent.guidM);
                    if(!moduleNames.contains(mName)){
                        moduleNames.add(mName);
                    }
                }else{
                    cm.vendorExtensions = null;
                }
            }
        }
    }

    /**
     * "Api.Pets" gives Module "Pets" whose parent is Module "Api", with no GUIDs; it is used only
     * as a lookup key.
     */
    private Module generateModule(String mName){
        Module module = null;
        String[] groups = mName.split("[.]");
        for(String mg : groups){
            module = new Module(module, mg);
        }
        return module;
    }

    /**
     * Registers each missing prefix with a new GUID. Because the parent is taken from the list,
     * "Api.Pets" and later "Api.Users" share the same stored "Api" module.
     */
    private void addParentModules(String mName){
        Module parent = null;
        String[] groups = mName.split("[.]");
        for(String mg : groups){
            Module module = new Module(parent, mg);
            if(!modules.contains(module))
            {
                module.guidM = this.getNewGuid();
                module.parent = parent;
                modules.add(module);
            }
            parent = modules.get(modules.indexOf(module));
        }
    }

    @Override
    public String toApiName(String name) {
        if (name.length() == 0) {
            return "DefaultApi";
        }
        return name;
    }

    private boolean isBasType(String value){
        return this.baseTypes.contains(value);
    }

    private boolean isExtType(String value){
        return this.extTypes.contains(value);
    }

    /**
     * Finds the longest known module name that the type starts with, followed by a dot, and
     * removes that prefix plus the dot. With modules "Api" and "Api.Pets", "Api.Pets.Dog" gives
     * ["Dog", "Api.Pets"]. With no match the result is [input, null].
     */
    private String[] getDataTypeAndModuleForSDT(String input){
        String[] result = new String[2];
        String moduleName = null;
        String dataType = input;
        int moduleLen = 0;
        for(String name : this.moduleNames) {
            if(input.startsWith(name + ".") && name.length() > moduleLen){
                moduleName = name;
                moduleLen = name.length();
            }
        }
        if(moduleName != null){
            dataType = dataType.replace(moduleName + ".", "");
        }
        result[0] = dataType;
        result[1] = moduleName;
        return result;
    }

    /**
     * Keeps the original JSON name as an XML property; "status" yields a Value of status.
     */
    private String extraJsonNameProperties(String jsonName){
        return String.format("<Property><Name>idJsonName</Name><Value>%s</Value></Property>", jsonName);
    }

    /**
     * Chooses extra XML properties from the mapped type and refines them by the original type;
     * types other than Numeric and VarChar, or any null argument, give "". ("VarChar","password")
     * yields the length properties plus IsPassword.
     */
    private String extraProperties(String dataType, String type){
        String extraProperties = "";
        if(dataType != null && type != null){
            switch (dataType) {
                case "Numeric":
                    extraProperties = extraPropertiesForTypeNumeric(type);
                    break;
                case "VarChar":
                    extraProperties = extraPropertiesForTypeVarChar(type);
                    break;
            }
            if (type == "matrix") {
                extraProperties = extraProperties + extraPropertiesForTypeArray();
            }
        }
        return extraProperties;
    }

    private String extraPropertiesForTypeArray(){
        return "<Property><Name>AttNumDim</Name><Value>2</Value></Property>";
    }

    /**
     * Matches the lower-cased original type; an unlisted one such as "number" yields no
     * properties.
     */
    private String extraPropertiesForTypeNumeric(String type){
        switch (type.toLowerCase()) {
            case "integer":
                return "<Property><Name>Length</Name><Value>9</Value></Property>" +
                       "<Property><Name>AttMaxLen</Name><Value>9</Value></Property>";
            case "int32":
                return "<Property><Name>Length</Name><Value>9</Value></Property>" +
                       "<Property><Name>AttMaxLen</Name><Value>9</Value></Property>";
            case "int64":
                return "<Property><Name>Length</Name><Value>18</Value></Property>" +
                       "<Property><Name>AttMaxLen</Name><Value>18</Value></Property>";
            case "long":
                return "<Property><Name>Length</Name><Value>18</Value></Property>" +
                       "<Property><Name>AttMaxLen</Name><Value>18</Value></Property>";
            case "float":
                return "<Property><Name>Length</Name><Value>10</Value></Property>" +
                   "<Property><Name>Decimals</Name><Value>2</Value></Property>" +
                   "<Property><Name>AttMaxLen</Name><Value>10</Value></Property>" +
                   "<Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
            case "double":
                return "<Property><Name>Length</Name><Value>10</Value></Property>" +
                       "<Property><Name>Decimals</Name><Value>2</Value></Property>" +
                       "<Property><Name>AttMaxLen</Name><Value>10</Value></Property>" +
                       "<Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
        }
        return "";
    }

    /**
     * Every VarChar gets the length properties, and a "password" type adds IsPassword.
     */
    private String extraPropertiesForTypeVarChar(String type){
        String extraProperties = "<Property><Name>Length</Name><Value>256</Value></Property>" +
                                 "<Property><Name>AttMaxLen</Name><Value>256</Value></Property>";
        switch (type.toLowerCase()) {
            case "password":
                extraProperties = extraProperties + "<Property><Name>IsPassword</Name><Value>True</Value></Property>";
                break;
        }
        return extraProperties;
    }

    /**
     * "petOwnerId" becomes "pet Owner Id"; "HTTPCode" has no lower-then-upper pair and stays
     * unchanged.
     */
    private String descriptionFromName(String name){
        return name.replaceAll("(\\p{Ll})(\\p{Lu})","$1 $2");
    }

    /**
     * A new random UUID on each call.
     */
    private String getNewGuid(){
        return UUID.randomUUID().toString();
    }

    @Override
    public String escapeUnsafeCharacters(String input) {
        return input;
    }

    @Override
    public String escapeQuotationMark(String input) {
        return input.replace("\"", "\\\"");
    }

    /**
     * Characters other than ASCII letters, digits and whitespace become "_", because \p{Alnum} is
     * ASCII-only by default, and a name not starting with a letter gets "value_". "2nd-item"
     * becomes "value_2nd_item". The name must be non-empty for charAt(0).
     */
    private String normalizeName(String name){
        String fixedName = name.replaceAll("[^\\p{Alnum}\\s]", "_");
        if (!Character.isLetter(fixedName.charAt(0))) {
            fixedName = "value_" + fixedName;
        }
        return fixedName;
    }

    /**
     * A null list is ignored.
     */
    private void normalizeNames(List<CodegenSecurity> authMethods){
        if(authMethods != null){
            for(CodegenSecurity am : authMethods){
                am.name = normalizeName(am.name);
            }
        }
    }

    /**
     * A node of the module tree. Equality compares the name and, recursively, the parent chain and
     * ignores guidM, so keys built without GUIDs match registered modules.
     */
    class Module {
        public Module parent;
        public String name;
        public String guidM;

        public Module(){}

        public Module(Module parent, String name){
            this.parent = parent;
            this.name = name;
        }

        /**
         * Walks up the parents, so "Pets" under "Api" gives "Api.Pets".
         */
        public String getFullName(){
            String fullName = this.name;
            Module parent = this.parent;
            while(parent != null){
                fullName = parent.name + "." + fullName;
                parent = parent.parent;
            }

            return fullName;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 79 * hash + Objects.hashCode(this.parent);
            hash = 79 * hash + Objects.hashCode(this.name);
            hash = 79 * hash + Objects.hashCode(this.guidM);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Module other = (Module) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            if (!Objects.equals(this.parent, other.parent)) {
                return false;
            }
            return true;
        }
    }

    /**
     * An enum domain identified by name only. maxLength is the longest value after whitespace
     * removal, and lengthIsDefault is true when it is at most defaultLength. For example,
     * [available, sold] gives maxLength 9 and lengthIsDefault true.
     */
    class Domain {
        public String name;
        public String type;
        public List<Value> values;
        public String guid;
        public int maxLength;
        public boolean lengthIsDefault;
        static final int defaultLength = 20;

        public Domain(){}

        public Domain(String name, String type, List<String> values){
            this.name = name;
            this.type = type;
            this.values = createListOfValues(values);
            this.maxLength = maxLengthOfValues(this.values);
            this.lengthIsDefault = (this.maxLength <= defaultLength);
            this.guid = getNewGuid();
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 59 * hash + Objects.hashCode(this.name);
            return hash;
        }

        /**
         * Stores the values in the spec's order with all whitespace removed, so ["a b", "c"] becomes
         * ["ab", "c"].
         */
        private List<Value> createListOfValues(List<String> input){
            List<Value> values = new ArrayList<Value>();
            for(int i = 0; i < input.size(); i++){
                values.add(new Value(input.get(i).replaceAll("\\s+","")));
            }
            return values;
        }

        private int maxLengthOfValues(List<Value> values){
            int max = 0;
            for(Value v : values){
                if(v.value.length() > max){
                    max = v.value.length();
                }
            }
            return max;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Domain other = (Domain) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }
    }

    /**
     * One domain value: the name is normalized into an identifier, while description and value
     * escape ";" as "\;". "a;b" gives name "a_b" and value "a\;b".
     */
    class Value {
        public String name;
        public String description;
        public String value;

        public Value(String value){
            this.name = normalizeName(value);
            // quoteReplacement is needed because a backslash in a replaceAll replacement string is
            // otherwise treated as an escape.
            this.description = value.replaceAll(";", Matcher.quoteReplacement("\\;"));
            this.value = value.replaceAll(";", Matcher.quoteReplacement("\\;"));
        }
    }

    /**
     * The shared type that "object" maps to, carrying three fresh GUIDs for the templates;
     * equality compares only the name, which the constructor always sets to "JsonObject".
     */
    class JsonObject {
        public String name;
        public String guid;
        public String guidLevel;
        public String guidProp;

        public JsonObject(){
            this.name = "JsonObject";
            this.guid = getNewGuid();
            this.guidLevel = getNewGuid();
            this.guidProp = getNewGuid();
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 29 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final JsonObject other = (JsonObject) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }
    }
}
