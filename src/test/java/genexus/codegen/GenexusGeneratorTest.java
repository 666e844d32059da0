/*
 * Runs the GeneXus generator once on the example OpenAPI spec into a temporary folder, then checks
 * the XML export files it writes by parsing each with DOM and querying it with XPath. The one-time
 * setup fills a shared static output directory that every test reads, and no test writes to it, so
 * tests can run in any order. Small helpers build XPath lookups for item, variable and object
 * properties. Tests compare GUIDs with parent GUIDs across files to check how objects are nested
 * in folders and modules.
 */
package genexus.codegen;

import io.swagger.codegen.ClientOptInput;
import io.swagger.codegen.ClientOpts;
import io.swagger.codegen.CodegenConfig;
import io.swagger.codegen.CodegenConfigLoader;
import io.swagger.codegen.DefaultGenerator;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs the generator on the example spec once, as the CLI does, and reads the files it writes.
 */
public class GenexusGeneratorTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once by generate and read by every helper, so helpers only work after setup has run.
     */
    private static File out;

    @BeforeClass
    public static void generate() throws Exception {
        out = folder.newFolder("Genexus");
        // Looks up the generator config registered under the name "genexus"; if the lookup fails,
        // setup throws and every test in the class fails.
        CodegenConfig config = CodegenConfigLoader.forName("genexus");
        config.setOutputDir(out.getAbsolutePath());
        // The spec path is relative, so it resolves against the working directory, and the tests
        // must run from a directory where examples/petstore.yaml exists.
        ClientOptInput input = new ClientOptInput()
            .opts(new ClientOpts())
            .swagger(new SwaggerParser().read("examples/petstore.yaml"))
            .config(config);
        new DefaultGenerator().opts(input).generate();
    }

    private static Document parse(String fileName) throws Exception {
        // A missing file makes parsing throw, so the test errors out instead of failing an
        // assertion.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(out, fileName));
    }

    private static String xpath(Document doc, String expression) throws Exception {
        // evaluate returns the string value of the result, which is "" when nothing matches, so
        // assertions that expect "" pass both for an empty value and for an absent node.
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    private static String item(Document doc, String item, String property) throws Exception {
        // For example, item(pet, "id", "Length") builds
        // //Item[@Name='id']/Properties/Property[Name='Length']/Value; if several nodes match, the
        // string value of the first in document order is returned.
        return xpath(doc, "//Item[@Name='" + item + "']/Properties/Property[Name='" + property + "']/Value");
    }

    private static String variable(Document doc, String variable, String property) throws Exception {
        return xpath(doc, "//Variable[@Name='" + variable + "']/Properties/Property[Name='" + property + "']/Value");
    }

    private static String guidOf(Document doc, String name) throws Exception {
        // Used in pairs: parentOf(doc, child) equal to guidOf(doc, parent) shows that the child is
        // nested under the parent.
        return xpath(doc, "//Object[@name='" + name + "']/@guid");
    }

    private static String parentOf(Document doc, String name) throws Exception {
        return xpath(doc, "//Object[@name='" + name + "']/@parentGuid");
    }

    private static String source(Document doc, int part) throws Exception {
        // part is a 1-based XPath position within the first matching Object; in these tests, part
        // 1 holds the procedure body and part 2 holds the parm rule.
        return xpath(doc, "//Object/Part[" + part + "]/Source");
    }

    @Test
    public void everyFileIsAnExportFile() throws Exception {
        // Only file names are listed; the set lets containsAll ignore order and any extra files.
        Set<String> written = new HashSet<String>(Arrays.asList(out.list()));
        assertTrue(written.containsAll(Arrays.asList("Pet.xml", "Tag.xml", "PetName.xml", "Pets.xml", "Error.xml",
            "Zoo.Keepers.Owner.xml", "FindPets.xml", "AddPet.xml", "UploadPhoto.xml", "GetOwner.xml", "Folders.xml",
            "CallApi.xml", "ApiResponse.xml", "Modules.xml", "ApiBaseUrl.xml", "ToJsonFormat.xml", "Domains.xml",
            "JsonObject.xml")));
        // Files that don't end in .xml are skipped, and the file name is used as the assertion
        // message so a failure points at the file.
        for (String name : written) {
            if (name.endsWith(".xml")) {
                assertEquals(name, "ExportFile", parse(name).getDocumentElement().getNodeName());
            }
        }
        // Pets.xml is still an export file, but it holds no objects.
        assertEquals("0", xpath(parse("Pets.xml"), "count(//Object)"));
        // Only the first Item under JsonObject is checked, and its name must be "Properties".
        assertEquals("Properties", xpath(parse("JsonObject.xml"), "//Object[@name='JsonObject']//Item/@Name"));
    }

    @Test
    public void modelsBecomeSdtsWithTypedItems() throws Exception {
        Document pet = parse("Pet.xml");
        // Links Pet to the "Model" folder by comparing its parent GUID with that folder's GUID
        // from Folders.xml.
        assertEquals(guidOf(parse("Folders.xml"), "Model"), parentOf(pet, "Pet"));
        assertEquals("bas:Numeric", item(pet, "id", "ATTCUSTOMTYPE"));
        assertEquals("18", item(pet, "id", "Length"));
        assertEquals("2", item(pet, "weight", "Decimals"));
        assertEquals("ext:Properties", item(pet, "labels", "ATTCUSTOMTYPE"));
        assertEquals("sdt:JsonObject", item(pet, "attributes", "ATTCUSTOMTYPE"));
        assertEquals("sdt:PetName", item(pet, "nickname", "ATTCUSTOMTYPE"));
        assertEquals("sdt:Zoo.Keepers.Owner", item(pet, "owner", "ATTCUSTOMTYPE"));
        assertEquals("True", item(pet, "photoUrls", "AttCollection"));
        assertEquals("256", item(pet, "photoUrls", "Length"));
        assertEquals("2", item(pet, "grid", "AttNumDim"));
        // grid is two-dimensional (AttNumDim 2) but carries no collection flag.
        assertEquals("", item(pet, "grid", "AttCollection"));
        assertEquals("Domain:status", item(pet, "status", "idBasedOn"));
        // An item based on a domain carries no custom type of its own.
        assertEquals("", item(pet, "status", "ATTCUSTOMTYPE"));
        // The JSON name "1st" becomes the item name value_1st and is kept as idJsonName.
        assertEquals("1st", item(pet, "value_1st", "idJsonName"));
    }

    @Test
    public void aliasModelItemIsSizedLikeItsType() throws Exception {
        Document petName = parse("PetName.xml");
        assertEquals("bas:VarChar", item(petName, "PetName", "ATTCUSTOMTYPE"));
        assertEquals("256", item(petName, "PetName", "Length"));
    }

    @Test
    public void dottedModelIsWrittenIntoItsModule() throws Exception {
        Document modules = parse("Modules.xml");
        Document owner = parse("Zoo.Keepers.Owner.xml");
        // Inside the file, the object keeps only the last dotted segment as its name.
        assertEquals("Owner", xpath(owner, "//Object/@name"));
        // Modules form the chain Zoo → Keepers → Owner, and Zoo has an empty parent, so it sits at
        // the top.
        assertEquals(guidOf(modules, "Zoo"), parentOf(modules, "Keepers"));
        assertEquals("", parentOf(modules, "Zoo"));
        assertEquals(guidOf(modules, "Keepers"), parentOf(owner, "Owner"));
    }

    @Test
    public void levelModelIsASubLevelOfItsParent() throws Exception {
        Document pet = parse("Pet.xml");
        // Tag appears as a collection Level inside Pet with two items, in place of a separate tags
        // item.
        assertEquals("True", xpath(pet, "//Level[@Name='Pet']/Level[@Name='Tag']/Properties/Property[Name='AttCollection']/Value"));
        assertEquals("2", xpath(pet, "count(//Level[@Name='Pet']/Level[@Name='Tag']/Item)"));
        assertEquals("0", xpath(pet, "count(//Item[@Name='tags'])"));
    }

    @Test
    public void enumsBecomeDomainsWithValuesInSpecOrder() throws Exception {
        Document domains = parse("Domains.xml");
        // Each enum value appears as three equal fields joined by colons, and values are joined by
        // semicolons in spec order.
        assertEquals("available:available:available;soldout:soldout:soldout",
            xpath(domains, "//Object[@name='status']//Property[Name='EnumValues']/Value"));
        assertEquals("name:name:name;birthdate:birthdate:birthdate",
            xpath(domains, "//Object[@name='sort']//Property[Name='EnumValues']/Value"));
        Document findPets = parse("FindPets.xml");
        assertEquals("Domain:sort", variable(findPets, "sort", "idBasedOn"));
        // A domain named like a model, in any case, takes the "d_" prefix; the JSON and query
        // names stay.
        assertEquals("north:north:north;south:south:south",
            xpath(domains, "//Object[@name='d_zooArea']//Property[Name='EnumValues']/Value"));
        assertEquals("Domain:d_zooArea", variable(findPets, "d_zooArea", "idBasedOn"));
        // The query key stays zooArea even though the variable is d_zooArea.
        assertTrue(source(findPets, 1).contains("&localVarQueryParams.Set(\"zooArea\", &d_zooArea.ToString())"));
        Document ticket = parse("Zoo.Ticket.xml");
        assertEquals("Domain:d_zooArea", item(ticket, "d_zooArea", "idBasedOn"));
        assertEquals("zooArea", item(ticket, "d_zooArea", "idJsonName"));
    }

    @Test
    public void operationsBecomeProcedures() throws Exception {
        assertTrue(new File(out, "GetPetsPetId.xml").exists());
        assertTrue(new File(out, "DeletePetsPetId.xml").exists());
        assertTrue(new File(out, "PetApi.xml").exists());

        Document findPets = parse("FindPets.xml");
        // Inputs come first, followed by the outputs: the success model, the error model,
        // IsSuccess and HttpMessage.
        assertEquals("parm(in:&sort, in:&limit, in:&X_Request_Id, in:&d_zooArea, in:&api_key, out:&Pet, out:&Error, out:&IsSuccess, out:&HttpMessage);",
            source(findPets, 2));
        assertEquals("sdt:Pet", variable(findPets, "Pet", "ATTCUSTOMTYPE"));
        assertEquals("True", variable(findPets, "Pet", "AttCollection"));
        assertEquals("sdt:Error", variable(findPets, "Error", "ATTCUSTOMTYPE"));
        String findSource = source(findPets, 1);
        assertTrue(findSource.contains("&localVarHeaderParams.Set(\"X-Request-Id\", &X_Request_Id.ToString())"));
        assertTrue(findSource.contains("&localVarHeaderParams.Set(\"api_key\", &api_key)"));
        // The parsed source text holds a literal "&#39;" for each apostrophe, and each line after
        // a newline is indented by eight spaces.
        assertTrue(findSource.contains("Case &localVarStatusCode = 400\n        &HttpMessage = \"Bad &#39;sort&#39; value\"\n        &Error.FromJson(&localVarResponse)"));

        Document getPet = parse("GetPetsPetId.xml");
        // A parameter named localVarPath is renamed localVarPathIN, while its query key stays
        // localVarPath.
        assertTrue(source(getPet, 2).startsWith("parm(in:&petId, in:&localVarPathIN, "));
        assertTrue(source(getPet, 1).contains("&localVarQueryParams.Set(\"localVarPath\", &localVarPathIN.ToString())"));

        Document getOwner = parse("GetOwner.xml");
        assertEquals("parm(in:&ownerId, in:&api_key, out:&Owner, out:&IsSuccess, out:&HttpMessage);", source(getOwner, 2));
        assertEquals("sdt:Zoo.Keepers.Owner", variable(getOwner, "Owner", "ATTCUSTOMTYPE"));
        assertTrue(source(getOwner, 1).contains("&Owner.FromJson(&localVarResponse)"));
        // The model type keeps the plain name ZooArea; only the domain takes the d_ prefix.
        assertEquals("sdt:ZooArea", variable(parse("GetArea.xml"), "ZooArea", "ATTCUSTOMTYPE"));

        // A JSON body is sent as &body.ToJson() with content type application/json.
        assertTrue(source(parse("AddPet.xml"), 1).contains(", &body.ToJson(), \"application/json\", &ApiResponse)"));
        String upload = source(parse("UploadPhoto.xml"), 1);
        // A multipart upload adds the file through localFileFormParams and sends an empty body
        // string.
        assertTrue(upload.contains("&localFileFormParams.Set(\"file\", &file.GetAbsoluteName())"));
        assertTrue(upload.contains(", \"\", \"multipart/form-data\", &ApiResponse)"));
        // This procedure has no status-code Do Case.
        assertFalse(upload.contains("Do Case"));
    }

    @Test
    public void supportObjectsShareTheFolders() throws Exception {
        Document folders = parse("Folders.xml");
        String client = guidOf(folders, "Client");
        // Api and ClientApi both sit under Client: operation procedures go under Api, while
        // CallApi, the domains and ApiBaseUrl go under ClientApi.
        assertEquals(client, parentOf(folders, "Api"));
        assertEquals(client, parentOf(folders, "ClientApi"));
        assertEquals(guidOf(folders, "Api"), parentOf(parse("FindPets.xml"), "FindPets"));
        String clientApi = guidOf(folders, "ClientApi");
        assertEquals(clientApi, parentOf(parse("CallApi.xml"), "CallApi"));
        assertEquals(clientApi, parentOf(parse("Domains.xml"), "status"));
        Document baseUrl = parse("ApiBaseUrl.xml");
        assertEquals(clientApi, parentOf(baseUrl, "ApiBaseUrl"));
        // The spec's server URL is written as an assignment in the first part of ApiBaseUrl.
        assertEquals("&BaseUrl = \"https://petstore.example.com/v2\"", source(baseUrl, 1));
    }
}
