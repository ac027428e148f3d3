/*
 * A plain working replacement for the book store's server (the host behind
 * ReaderHttpClient.BASE_URL), for this machine only. It binds to the loopback address, keeps its
 * accounts and products from store.json beside it, keeps the changes it is sent while it runs and
 * generates the book, cover and profile files it links to. The app is pointed at it with the
 * system property dlreader.store.url (see the project README).
 */
package bookstore;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves every request on the loopback address through one handler, which reads query and form
 * parameters, resolves the session cookie to an account and routes by path while holding the
 * object's lock, so the session, pin and file maps and the loaded store lists are only touched by
 * one request at a time; forgetSessions and pin take the same lock. The login, social and merge
 * calls open a session by storing a random cookie against the UserID. The product list and
 * download-link calls answer 401 without such a session. Any other path is treated as a generated
 * file (cover, profile picture, EPUB, PDF or ACSM), built on its first request and then cached by
 * path, with the links in replies and tokens built from the base URL that start sets. An exception
 * while routing, such as a non-numeric Offset, becomes a 500 reply carrying the exception text.
 */
public class BookStoreServer {

    /** Port used by main when none is given. */
    public static final int DEFAULT_PORT = 8765;

    /** Name of the session cookie set by the login calls. */
    static final String SESSION_COOKIE = "StoreSession";

    // Status numbers as ReaderHttpApi.SocialLoginStatus counts them (ordinal + 1)
    static final String LOGIN_SUCCESS = "1";
    static final String REGISTRATION_FAILED = "5";
    static final String DO_REGISTER = "6";
    static final String DO_MERGE = "9";
    static final String MERGE_FAILED = "11";
    static final String MERGE_FAILED_NO_ACCOUNT = "12";
    static final String MERGE_FAILED_ALREADY_MERGED = "13";
    static final String INVALID_ACCESS_TOKEN = "14";

    static class Purchase {
        String OrderID;
        String ProductID;
    }

    static class Account {
        String UserID;
        String FirstName;
        String Email;
        String Mobile;
        String Password;
        String FacebookID;
        List<Purchase> Purchases = new ArrayList<Purchase>();
    }

    static class FacebookUser {
        String AccessToken;
        String ID;
        String Name;
        String Email;
    }

    static class Product {
        String ProductID;
        String Title;
        String Authors;
        String ISBN;
        String Format; // epub, pdf or acsm (a fulfilment token for an EPUB)
        boolean Linked; // true: the list carries a FulfilmentLink; false: api/downloadlink gives it
    }

    static class Store {
        List<Account> Accounts;
        List<FacebookUser> FacebookUsers;
        List<Product> Products;
    }

    /** One answer: status, content type, body and an optional session cookie. */
    static class Reply {
        int status;
        String contentType;
        byte[] body;
        String cookie;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Gson mGson = new Gson();
    private final Store mStore;
    private final Map<String, String> mSessions = new HashMap<String, String>(); // cookie -> UserID
    private final Map<String, String> mPins = new HashMap<String, String>(); // mobile -> reset pin
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>(); // generated files by path
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;

    private BookStoreServer() throws IOException {
        InputStream in = BookStoreServer.class.getResourceAsStream("/bookstore/store.json");
        if (in == null) {
            throw new IOException("bookstore/store.json is not on the class path");
        }
        try {
            mStore = mGson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Store.class);
        } finally {
            in.close();
        }
    }

    /**
     * Starts a server on 127.0.0.1 with a fresh copy of the data file.
     * @param port - the port, or 0 for a free one
     */
    public static BookStoreServer start(int port) throws IOException {
        final BookStoreServer store = new BookStoreServer();
        store.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store.mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "bookstore");
            thread.setDaemon(true);
            return thread;
        });
        store.mServer.setExecutor(store.mExecutor);
        store.mServer.createContext("/", store::handle);
        store.mServer.start();
        store.mBaseUrl = "http://127.0.0.1:" + store.mServer.getAddress().getPort() + "/";
        return store;
    }

    /** The URL the app's dlreader.store.url must be set to; it ends with "/". */
    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Drops every session, so the next books request answers 401 until a new login. */
    public synchronized void forgetSessions() {
        mSessions.clear();
    }

    /** The last reset pin sent by SMS to a mobile number (null when none is pending). */
    public synchronized String pin(String mobile) {
        return mPins.get(mobile);
    }

    public static void main(String[] args) throws IOException {
        BookStoreServer store = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Book store running at " + store.baseUrl());
        System.out.println("Point the app at it with -Ddlreader.store.url=" + store.baseUrl());
    }

    // ----------------------------------------
    // HTTP
    // ----------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = parseParams(exchange);
            String path = exchange.getRequestURI().getPath().substring(1);
            synchronized (this) {
                reply = route(path, params, sessionUser(exchange));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " /" + exchange.getRequestURI().getPath().substring(1)
                + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.cookie + "; Path=/");
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Map<String, String> parseParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        addParams(params, body.toString(StandardCharsets.UTF_8));
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Account sessionUser(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] parts = cookie.trim().split("=", 2);
                    if (parts.length == 2 && parts[0].equals(SESSION_COOKIE) && mSessions.containsKey(parts[1])) {
                        return findAccount("UserID", mSessions.get(parts[1]));
                    }
                }
            }
        }
        return null;
    }

    private Reply route(String path, Map<String, String> params, Account user) throws IOException {
        switch (path) {
            case "api/login":
                return login(params);
            case "api/sociallogin":
                return socialLogin(params);
            case "api/socialregister":
                return socialRegister(params);
            case "api/socialloginmerge":
                return socialMerge(params);
            case "account/forgotpasswordstep1":
                return forgotPasswordStep1(params);
            case "account/forgotpasswordstep2":
                return forgotPasswordStep2(params);
            case "api/customerproductsnolinks":
                return user == null ? unauthorised() : customerProducts(user, params);
            case "api/downloadlink":
                return user == null ? unauthorised() : downloadLink(user, params);
            case "support/termshtml":
                return new Reply(200, "text/html; charset=utf-8", TERMS.getBytes(StandardCharsets.UTF_8));
            default:
                byte[] file = file(path);
                if (file == null) {
                    return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return new Reply(200, contentType(path), file);
        }
    }

    private Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", mGson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(String code, String message) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ErrorCode", code);
        result.put("ErrorMessage", message);
        return json(result);
    }

    private Reply unauthorised() {
        return new Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
    }

    // ----------------------------------------
    // Accounts and sign-in
    // ----------------------------------------

    private Account findAccount(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Account account : mStore.Accounts) {
            String own = "UserID".equals(field) ? account.UserID
                    : "Mobile".equals(field) ? account.Mobile
                    : "Email".equals(field) ? account.Email : account.FacebookID;
            if (value.equalsIgnoreCase(own)) {
                return account;
            }
        }
        return null;
    }

    private FacebookUser facebookUser(String accessToken) {
        for (FacebookUser user : mStore.FacebookUsers) {
            if (user.AccessToken.equals(accessToken)) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userDetails(Account account) {
        Map<String, Object> details = new LinkedHashMap<String, Object>();
        details.put("UserID", account.UserID);
        details.put("FirstName", account.FirstName);
        details.put("Email", account.Email);
        details.put("ProfilePic", mBaseUrl + "images/profile/" + account.UserID + ".png");
        return details;
    }

    /** Opens a session for the account and answers its details, at the top level or under userDetails. */
    private Reply loggedIn(Account account, boolean social) {
        Map<String, Object> result;
        if (social) {
            result = new LinkedHashMap<String, Object>();
            result.put("status", LOGIN_SUCCESS);
            result.put("userDetails", userDetails(account));
        } else {
            result = userDetails(account);
        }
        Reply reply = json(result);
        reply.cookie = UUID.randomUUID().toString();
        mSessions.put(reply.cookie, account.UserID);
        return reply;
    }

    private Reply status(String status) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", status);
        return json(result);
    }

    private Reply login(Map<String, String> params) {
        Account account = findAccount("Mobile", params.get("Mobile"));
        if (account == null || account.Password.isEmpty() || !account.Password.equals(params.get("Password"))) {
            return error("1", "Invalid login!");
        }
        return loggedIn(account, false);
    }

    private Reply invalidToken() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("status", INVALID_ACCESS_TOKEN);
        result.put("ErrorCode", INVALID_ACCESS_TOKEN);
        result.put("ErrorMessage", "Invalid login!");
        return json(result);
    }

    private Reply socialLogin(Map<String, String> params) {
        FacebookUser facebook = facebookUser(params.get("Access_Token"));
        if (facebook == null) {
            return invalidToken();
        }
        Account joined = findAccount("FacebookID", facebook.ID);
        if (joined != null) {
            return loggedIn(joined, true);
        }
        Account sameEmail = findAccount("Email", facebook.Email);
        return status(sameEmail != null && sameEmail.FacebookID.isEmpty() ? DO_MERGE : DO_REGISTER);
    }

    private Reply socialRegister(Map<String, String> params) {
        FacebookUser facebook = facebookUser(params.get("Access_Token"));
        if (facebook == null) {
            return invalidToken();
        }
        Account account = findAccount("FacebookID", facebook.ID);
        if (account == null) {
            if (findAccount("Email", facebook.Email) != null) {
                return status(REGISTRATION_FAILED);
            }
            int lastId = 0;
            for (Account other : mStore.Accounts) {
                lastId = Math.max(lastId, Integer.parseInt(other.UserID));
            }
            account = new Account();
            account.UserID = String.valueOf(lastId + 1);
            account.FirstName = facebook.Name.split(" ")[0];
            account.Email = facebook.Email;
            account.Mobile = "";
            account.Password = "";
            account.FacebookID = facebook.ID;
            mStore.Accounts.add(account);
        }
        return loggedIn(account, true);
    }

    /** Joins the Facebook user to the store account found by Mobile, or by Email when no mobile is sent. */
    private Reply socialMerge(Map<String, String> params) {
        FacebookUser facebook = facebookUser(params.get("Access_Token"));
        if (facebook == null) {
            return invalidToken();
        }
        String mobile = params.get("Mobile");
        Account account = mobile == null || mobile.isEmpty()
                ? findAccount("Email", params.get("Email")) : findAccount("Mobile", mobile);
        if (account == null) {
            return status(MERGE_FAILED_NO_ACCOUNT);
        }
        if (!account.FacebookID.isEmpty() || findAccount("FacebookID", facebook.ID) != null) {
            return status(MERGE_FAILED_ALREADY_MERGED);
        }
        if (account.Password.isEmpty() || !account.Password.equals(params.get("Password"))) {
            return status(MERGE_FAILED);
        }
        account.FacebookID = facebook.ID;
        return loggedIn(account, true);
    }

    /** Makes a reset pin and "sends" it: the SMS is printed on the console. */
    private Reply forgotPasswordStep1(Map<String, String> params) {
        Account account = findAccount("Mobile", params.get("mobile"));
        if (account == null) {
            return status("0");
        }
        String pin = String.format("%06d", mRandom.nextInt(1000000));
        mPins.put(account.Mobile, pin);
        System.out.println("SMS to " + account.Mobile + ": your password reset pin is " + pin);
        return status("1");
    }

    private Reply forgotPasswordStep2(Map<String, String> params) {
        String mobile = params.get("hresetmobile");
        String pin = mPins.get(mobile);
        String password = params.get("newPassword");
        Account account = findAccount("Mobile", mobile);
        if (account == null || pin == null || !pin.equals(params.get("resetpin")) || password == null || password.isEmpty()) {
            return status("0");
        }
        mPins.remove(mobile);
        account.Password = password;
        return status("1");
    }

    // ----------------------------------------
    // Products
    // ----------------------------------------

    private Product product(String productId) {
        for (Product product : mStore.Products) {
            if (product.ProductID.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private String fileUrl(Product product) {
        return mBaseUrl + "files/" + product.ProductID + "." + product.Format;
    }

    private Reply customerProducts(Account user, Map<String, String> params) throws IOException {
        int offset = Integer.parseInt(params.getOrDefault("Offset", "0"));
        int count = Integer.parseInt(params.getOrDefault("RecordCount", "500"));
        List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
        for (int i = offset; i < user.Purchases.size() && i < offset + count; i++) {
            Purchase purchase = user.Purchases.get(i);
            Product product = product(purchase.ProductID);
            Map<String, String> cover = new LinkedHashMap<String, String>();
            cover.put("Small", mBaseUrl + "covers/" + product.ProductID + "-small.png");
            cover.put("Large", mBaseUrl + "covers/" + product.ProductID + "-large.png");
            Map<String, Object> book = new LinkedHashMap<String, Object>();
            book.put("Title", product.Title);
            book.put("Authors", product.Authors);
            book.put("ProductID", product.ProductID);
            book.put("OrderID", purchase.OrderID);
            book.put("ISBN", product.ISBN);
            book.put("ProductType", 1);
            book.put("FileSize", file("files/" + product.ProductID + "." + product.Format).length);
            book.put("DownloadFileType", product.Format);
            book.put("FulfilmentLink", product.Linked ? fileUrl(product) : "");
            book.put("CoverPath", cover);
            books.add(book);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("Products", books);
        result.put("TotalRecords", user.Purchases.size());
        result.put("CustomerID", user.UserID);
        return json(result);
    }

    private Reply downloadLink(Account user, Map<String, String> params) {
        for (Purchase purchase : user.Purchases) {
            if (purchase.OrderID.equals(params.get("OrderId")) && purchase.ProductID.equals(params.get("ProductId"))) {
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                result.put("link", fileUrl(product(purchase.ProductID)));
                return json(result);
            }
        }
        return error("2", "This product is not in your purchases.");
    }

    // ----------------------------------------
    // Generated files
    // ----------------------------------------

    private static String contentType(String path) {
        if (path.endsWith(".epub")) {
            return "application/epub+zip";
        } else if (path.endsWith(".pdf")) {
            return "application/pdf";
        } else if (path.endsWith(".acsm")) {
            return "application/vnd.adobe.adept+xml";
        }
        return "image/png";
    }

    /** The file at a path (files/ID.FORMAT, covers/ID-small.png, covers/ID-large.png, images/profile/ID.png), or null. */
    private byte[] file(String path) throws IOException {
        if (mFiles.containsKey(path)) {
            return mFiles.get(path);
        }
        byte[] file = null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        String id = name.replaceAll("[-.].*", "");
        Product product = product(id);
        if (path.startsWith("images/profile/") && name.endsWith(".png") && findAccount("UserID", id) != null) {
            file = png(96, 96, 0x3070a0 + id.hashCode() % 64);
        } else if (product != null && path.equals("covers/" + id + "-small.png")) {
            file = png(80, 120, colour(product));
        } else if (product != null && path.equals("covers/" + id + "-large.png")) {
            file = png(240, 360, colour(product));
        } else if (product != null && path.equals("files/" + id + "." + product.Format)) {
            file = "pdf".equals(product.Format) ? pdf(product)
                    : "acsm".equals(product.Format) ? acsm(product) : epub(product);
        }
        if (file != null) {
            mFiles.put(path, file);
        }
        return file;
    }

    private static int colour(Product product) {
        return (product.Title.hashCode() & 0x7f7f7f) | 0x202020;
    }

    /** A plain cover: one colour with a darker band across the middle. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            int colour = y > height * 2 / 5 && y < height * 3 / 5 ? (rgb >> 1) & 0x7f7f7f : rgb;
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final String[] CHAPTERS = { "Chapter One", "Chapter Two", "Chapter Three" };

    /** The text of a chapter, made from the book's title and author. */
    private static String[] paragraphs(Product product, int chapter) {
        String[] paragraphs = new String[6];
        for (int i = 0; i < paragraphs.length; i++) {
            paragraphs[i] = "This is paragraph " + (i + 1) + " of " + CHAPTERS[chapter].toLowerCase() + " of "
                    + product.Title + ", by " + product.Authors + ". The morning light fell across the page"
                    + " while the story went on, one quiet line after another, until the chapter came to its end.";
        }
        return paragraphs;
    }

    /** A minimal valid EPUB 2: mimetype, container, OPF package, NCX table of contents and three chapters. */
    private static byte[] epub(Product product) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
        ZipEntry entry = new ZipEntry("mimetype");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mimetype);
        zip.closeEntry();

        String title = xml(product.Title);
        String identifier = "urn:isbn:" + product.ISBN;
        addEntry(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                + "</container>\n");
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder navMap = new StringBuilder();
        for (int i = 0; i < CHAPTERS.length; i++) {
            String file = "chapter" + (i + 1) + ".xhtml";
            manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(file)
                    .append("\" media-type=\"application/xhtml+xml\"/>\n");
            spine.append("<itemref idref=\"c").append(i + 1).append("\"/>\n");
            navMap.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1)
                    .append("\"><navLabel><text>").append(CHAPTERS[i]).append("</text></navLabel><content src=\"")
                    .append(file).append("\"/></navPoint>\n");
            StringBuilder body = new StringBuilder();
            for (String paragraph : paragraphs(product, i)) {
                body.append("<p>").append(xml(paragraph)).append("</p>\n");
            }
            addEntry(zip, "OEBPS/" + file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + CHAPTERS[i] + "</title></head>\n"
                    + "<body><h1>" + CHAPTERS[i] + "</h1>\n" + body + "</body></html>\n");
        }
        addEntry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
                + "<dc:title>" + title + "</dc:title>\n"
                + "<dc:creator opf:role=\"aut\">" + xml(product.Authors) + "</dc:creator>\n"
                + "<dc:language>en</dc:language>\n"
                + "<dc:identifier id=\"bookid\">" + identifier + "</dc:identifier>\n"
                + "</metadata>\n"
                + "<manifest>\n<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n" + manifest
                + "</manifest>\n<spine toc=\"ncx\">\n" + spine + "</spine>\n</package>\n");
        addEntry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                + "<head><meta name=\"dtb:uid\" content=\"" + identifier + "\"/></head>\n"
                + "<docTitle><text>" + title + "</text></docTitle>\n"
                + "<navMap>\n" + navMap + "</navMap>\n</ncx>\n");
        zip.close();
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String pdfString(String text) {
        return "(" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
    }

    /** A minimal valid PDF: an Info dictionary with Title and Author, and one page of text per chapter. */
    private static byte[] pdf(Product product) {
        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < CHAPTERS.length; i++) {
            kids.append(5 + i * 2).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + CHAPTERS.length + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        objects.add("<< /Title " + pdfString(product.Title) + " /Author " + pdfString(product.Authors) + " >>");
        for (int i = 0; i < CHAPTERS.length; i++) {
            StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 540 Td " + pdfString(CHAPTERS[i]) + " Tj /F1 9 Tf\n");
            for (String paragraph : paragraphs(product, i)) {
                // Short lines, as PDF text does not wrap by itself
                StringBuilder line = new StringBuilder();
                for (String word : (paragraph + " ").split(" ")) {
                    if (line.length() + word.length() > 70) {
                        text.append("0 -14 Td ").append(pdfString(line.toString().trim())).append(" Tj\n");
                        line.setLength(0);
                    }
                    line.append(word).append(' ');
                }
                text.append("0 -14 Td ").append(pdfString(line.toString().trim())).append(" Tj\n");
                text.append("0 -8 Td\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (6 + i * 2) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R /Info 4 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An Adobe fulfilment token (ACSM) for the product as an EPUB, with its Dublin Core metadata and cover. */
    private byte[] acsm(Product product) {
        String resource = UUID.nameUUIDFromBytes(product.ISBN.getBytes(StandardCharsets.UTF_8)).toString();
        String token = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<fulfillmentToken fulfillmentType=\"buy\" xmlns=\"http://ns.adobe.com/adept\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<distributor>urn:uuid:" + UUID.nameUUIDFromBytes(mBaseUrl.getBytes(StandardCharsets.UTF_8)) + "</distributor>\n"
                + "<operatorURL>" + mBaseUrl + "fulfillment</operatorURL>\n"
                + "<transaction>" + product.ProductID + "</transaction>\n"
                + "<resourceItemInfo>\n"
                + "<resource>urn:uuid:" + resource + "</resource>\n"
                + "<resourceItem>0</resourceItem>\n"
                + "<metadata>\n"
                + "<dc:title>" + xml(product.Title) + "</dc:title>\n"
                + "<dc:creator>" + xml(product.Authors) + "</dc:creator>\n"
                + "<dc:format>application/epub+zip</dc:format>\n"
                + "<dc:language>en</dc:language>\n"
                + "<dc:identifier>urn:isbn:" + product.ISBN + "</dc:identifier>\n"
                + "<thumbnailURL>" + mBaseUrl + "covers/" + product.ProductID + "-large.png</thumbnailURL>\n"
                + "</metadata>\n"
                + "</resourceItemInfo>\n"
                + "</fulfillmentToken>\n";
        return token.getBytes(StandardCharsets.UTF_8);
    }

    private static final String TERMS = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Terms &amp; Conditions</title></head>\n"
            + "<body><h1>Terms &amp; Conditions</h1>\n"
            + "<p>These are the terms of the book store on this machine. Books bought here are for your own reading"
            + " on your own devices.</p>\n"
            + "<p>Your account details are kept only while this store runs.</p>\n"
            + "</body></html>\n";
}
