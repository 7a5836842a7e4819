// Serves this folder over http on this machine; verify.groovy stops the server.
import com.sun.net.httpserver.HttpServer

def server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort as int), 0)
server.createContext('/') { exchange ->
    def file = new File(basedir, exchange.requestURI.path)
    exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1)
    exchange.responseBody.withStream { if (file.isFile()) it << file.bytes }
}
context.httpServer = server
server.start()
