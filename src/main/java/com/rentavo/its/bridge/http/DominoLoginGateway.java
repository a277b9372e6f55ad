package com.rentavo.its.bridge.http;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.security.DominoLoopbackHttp;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The configured browser origin is used twice: as the exact Origin a POST must carry, and as a
 * value passed to DominoLoopbackHttp.open; the database and sametimeHost settings feed the
 * redirect check.
 */
final class DominoLoginGateway { private final BridgeConfiguration configuration;
 DominoLoginGateway(BridgeConfiguration configuration) { this.configuration = configuration; }
 /**
  * The query must be exactly "Login" ignoring case, so "?login" passes but "?Login&x=1" gets 404.
  * Private headers are set before the GET redirect so every response carries them. A missing
  * Origin is null and fails the equals test. Only the media type before the first ';' is compared,
  * so "application/x-www-form-urlencoded; charset=UTF-8" is accepted.
  */
 void handleNativeLogin(HttpExchange exchange) throws IOException { if(!"Login".equalsIgnoreCase(exchange.getRequestURI().getRawQuery())) throw new BridgeException(404,"Login operation not found."); setPrivateResponseHeaders(exchange); if(exchange.getRequestMethod().equals("GET")){redirectBrowser(exchange,"/domino-login");return;} if(!exchange.getRequestMethod().equals("POST")) throw new BridgeException(405,"POST required."); if(!configuration.getBrowserOrigin().equals(exchange.getRequestHeaders().getFirst("Origin"))) throw new BridgeException(403,"Open the Team Sessions sign-in page before continuing."); String type=exchange.getRequestHeaders().getFirst("Content-Type"); if(type==null||!type.split(";",2)[0].trim().equalsIgnoreCase("application/x-www-form-urlencoded")) throw new BridgeException(415,"Native Domino form required.");
 // Redirects are not followed, so the endpoint's Location arrives here to be checked rather than
 // being fetched. The fixed-length mode sends exactly form.length bytes; a connect or read timeout
 // throws out of the method, and the finally block still runs.
 byte[] form=readNativeForm(exchange.getRequestBody()); HttpURLConnection connection=DominoLoopbackHttp.open(URI.create("http://127.0.0.1/names.nsf?Login"),configuration.getBrowserOrigin()); try{connection.setRequestMethod("POST"); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5_000); connection.setReadTimeout(10_000); connection.setUseCaches(false); connection.setDoOutput(true); connection.setFixedLengthStreamingMode(form.length); connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); try(OutputStream target=connection.getOutputStream()){target.write(form);} int status=connection.getResponseCode();
  // The header map uses a null key for the status line, hence the null test. A cookie that fails
  // validation throws and aborts before any redirect is sent. Only a 3xx with a Location counts as
  // a successful login; any other answer, including a 200 login page, sends the browser to
  // /domino-login?failed=1.
  for(Map.Entry<String,List<String>> header:connection.getHeaderFields().entrySet()) if(header.getKey()!=null&&header.getKey().equalsIgnoreCase("Set-Cookie")) for(String cookie:header.getValue()) exchange.getResponseHeaders().add("Set-Cookie",secureNativeCookie(cookie)); String location=connection.getHeaderField("Location"); if(status>=300&&status<400&&location!=null) redirectBrowser(exchange,secureReturnLocation(location,configuration.getBrowserOrigin(),configuration.values.getProperty("domino.database"),configuration.sametimeHost)); else redirectBrowser(exchange,"/domino-login?failed=1");
 } finally{Arrays.fill(form,(byte)0); connection.disconnect();}
 }
 /**
  * Rejects CR (13), LF (10) or values over 8192 chars, and a first segment that is not
  * token=value. Incoming Domain, Secure, HttpOnly, SameSite and empty attributes are dropped, as
  * is Path on the session cookie, before fixed flags are appended. Example: "DomAuthSessId=abc;
  * Path=/names.nsf; HttpOnly" becomes "DomAuthSessId=abc; Path=/; Secure; HttpOnly; SameSite=Lax".
  */
 static String secureNativeCookie(String value) throws IOException { if(value.indexOf(13)>=0||value.indexOf(10)>=0||value.length()>8192) throw new IOException("Invalid native cookie header"); String[] parts=value.split(";"); if(!parts[0].matches("[A-Za-z0-9_-]+=.*")) throw new IOException("Invalid native cookie"); boolean auth=parts[0].startsWith("DomAuthSessId="); StringBuilder result=new StringBuilder(parts[0]); for(int i=1;i<parts.length;i++){String attribute=parts[i].trim(); String name=attribute.split("=",2)[0].toLowerCase(Locale.ROOT); if(Arrays.asList("domain","secure","httponly","samesite").contains(name)||(auth&&name.equals("path"))||attribute.isEmpty()) continue; result.append("; ").append(attribute);} if(auth) result.append("; Path=/"); result.append("; Secure; HttpOnly; SameSite=Lax"); return result.toString(); }
 static String secureReturnLocation(String value,String browser,String database,String sametime) throws IOException { try{URI uri=new URI(value); if(uri.getUserInfo()!=null||uri.getFragment()!=null||value.indexOf(92)>=0) throw new IOException("Invalid native return location"); if(uri.isAbsolute()){String host=uri.getHost(); String loopback=URI.create(browser).getHost(); if(host==null||!(host.equalsIgnoreCase(loopback)||host.equals("127.0.0.1")||host.equalsIgnoreCase("localhost")||host.equalsIgnoreCase(sametime))) throw new IOException("Unexpected login redirect host"); if(!(uri.getScheme().equalsIgnoreCase("http")||uri.getScheme().equalsIgnoreCase("https"))) throw new IOException("Unexpected login redirect scheme"); if(uri.getPort()!=-1&&uri.getPort()!=80&&uri.getPort()!=443) throw new IOException("Unexpected login redirect port");} else if(uri.getRawAuthority()!=null) throw new IOException("Unexpected login redirect authority"); String path=uri.getRawPath(), root="/"+database; if(path==null||!(path.equals("/")||path.equals(root)||path.startsWith(root+"/"))) throw new IOException("Unexpected login redirect path"); return path+(uri.getRawQuery()==null?"":"?"+uri.getRawQuery());}catch(URISyntaxException ex){throw new IOException("Invalid login redirect syntax");}}
 /**
  * The limit is checked before each write, so the buffer never exceeds 16384 bytes: after sixteen
  * full 1024-byte blocks, any further byte gives 413. Only the scratch block is zeroed here; the
  * caller zeroes the returned copy.
  */
 private static byte[] readNativeForm(InputStream input) throws IOException{ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] block=new byte[1024]; int size; while((size=input.read(block))!=-1){if(output.size()+size>16_384) throw new BridgeException(413,"Login form is too large."); output.write(block,0,size);} Arrays.fill(block,(byte)0); return output.toByteArray();}
 /**
  * no-store keeps responses that carry session cookies out of caches; the HSTS lifetime is one
  * day.
  */
 private static void setPrivateResponseHeaders(HttpExchange exchange){exchange.getResponseHeaders().set("Cache-Control","no-store"); exchange.getResponseHeaders().set("Referrer-Policy","same-origin"); exchange.getResponseHeaders().set("X-Content-Type-Options","nosniff"); exchange.getResponseHeaders().set("Strict-Transport-Security","max-age=86400");}
 /**
  * 303 makes the browser follow with GET, so the login form is never re-posted; -1 means the
  * response has no body.
  */
 private static void redirectBrowser(HttpExchange exchange,String location) throws IOException{exchange.getResponseHeaders().set("Location",location); exchange.sendResponseHeaders(303,-1);}
}
