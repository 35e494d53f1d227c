/*
 * Sends loyalty requests to a remote service through GatewayClient and turns the replies into
 * typed response objects. Each public request method builds a pcbPacket header with buildPacket
 * and attaches a body built from its arguments or from a model object's children. It then hands
 * the packet to send. send posts the packet under the PacketType's action and then runs
 * checkResult and checkRequestId, so rejected replies never reach the response class's parse or
 * fromResponse. The request methods are synchronized on the instance, so packets from one client
 * are built and sent one after another. shopNumber is volatile because setShopNumber runs without
 * that lock.
 */
package app.loyalty.model;

import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import app.loyalty.model.ResultCode.ErrorCode;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;
import xml.PayloadCodec;
import gateway.GatewayClient;
import gateway.GatewayException;
import gateway.Header;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

public class OnlineTransactionClient {
	/**
	 * The first value goes into the packet header, the second one selects the service action.
	 */
	private enum PacketType {
		PING("PING", "PING"), TRANSINFO("TRANSINFO", "TRANSINFO"), 
		/**
		 * FWPPRECHECK reuses the FWPINFO header type and differs only in the action that send
		 * passes, in lowercase, to sendUnverified.
		 */
		FWPINFO("FWPINFO", "FWPINFO"), FWPPRECHECK("FWPINFO", "FWPPRECHECK"),
		CARDINFO("CARDINFO", "CARDINFO"),
		DOWNLRULE("DOWNLRULE", "DOWNLRULE"), COUPONEM("COUPONEM", "COUPONEM"), 
		VOUCHEREM("VOUCHEREM", "VOUCHEREM"), COUPONCHECK("COUPONCHECK", "COUPONCHECK"),
		VOUCHERCHECK("VOUCHERCHECK", "VOUCHERCHECK"),
		CARDREG("CARDREG", "CARDREG"),
		CUSTINFO("CUSTINFO", "CUSTINFO"),
		SALECHECK("SALECHECK", "SALECHECK"),
		SALEACCOUNTCHECK("SALEACCOUNTCHECK", "SALEACCOUNTCHECK");
		
		private String packetType;
		private String action;
		
		PacketType(String packetType, String action) {
			this.packetType = packetType;
			this.action = action;
		}
		
		public String getPacketType() {
			return packetType;
		}
		
		public String getAction() {
			return action;
		}
	}

	/**
	 * Appended to the server address to form the base address that GatewayClient is built with.
	 */
	private final String servicePath = "/services/onltrans/";
	private final String keystoreName = "pclClient.jks";
	private final String[] clientIds = { "mpayclient", "pclclient" };
	private final GatewayClient httpClient;
    /**
     * Volatile, so a value stored by setSessionKey on one thread is seen by getSessionKey on
     * another.
     */
    private volatile String sessionKey = "";
	private String posNumber;
	/**
	 * Volatile because setShopNumber is not synchronized, while buildPacket reads this field for
	 * every packet.
	 */
	private volatile String shopNumber;
	private String tenant = "";
	private String secret;
	/**
	 * Turns the SHA-256 digest bytes into the text tail of the token in buildToken.
	 */
	private final ByteDecoder hexEncoder;
	
	public OnlineTransactionClient(String serverAddress, String certificatePath, 
		String certificatesPassword, int connectionTimeout, int socketTimeout, String posNumber, 
		String shopNumber, String tenant, String secret, ByteDecoder hexEncoder, 
	    PayloadCodec payload, AppLogger logger) throws GatewayException {
		// An empty or null password gives GatewayClient an empty keystore path. Otherwise
		// keystoreName is concatenated directly, so a certificatePath of certs/ gives
		// certs/pclClient.jks.
		String keystorePath = certificatesPassword != null && certificatesPassword.length() != 0 ? certificatePath + keystoreName : "";
		httpClient = new GatewayClient(serverAddress + servicePath, connectionTimeout, socketTimeout, keystorePath, certificatesPassword, clientIds, logger, payload);
		this.posNumber = posNumber;
		this.shopNumber = shopNumber;
		this.tenant = tenant;
		this.secret = secret;
		this.hexEncoder = hexEncoder;
	}
	
	/**
	 * Creates the pcbPacket root with the protocol version, header type, direction, shop, POS,
	 * request id, tenant and a fresh token; the caller adds the body afterwards. POS and shop are
	 * parameters so that pingTerminal can address another terminal; every other method passes the
	 * instance fields.
	 */
	private JsonObject buildPacket(String posNumber, String shopNumber, PacketType packetType, 
		Decimal requestNumber, boolean online) {
		JsonObject packet = new JsonObject("pcbPacket", "");
		packet.setAttribute("protocolVer", "1.0.0");
		packet.setAttribute("packetType", packetType.getPacketType().toString());
		packet.setAttribute("direction", "REQUEST");
		packet.setAttribute("shopNo", shopNumber);
		packet.setAttribute("posNo", posNumber);
		// The request id is sent as the intValue text of requestNumber, and checkRequestId later
		// compares the reply against this same attribute.
		packet.setAttribute("requestId", String.valueOf(requestNumber.intValue()));
		packet.setAttribute("tenant", tenant);
		packet.setAttribute("token", buildToken());
		// The offline flag is written only when online is false, and only getTransactionInfo can
		// pass false.
		if (!online) {
			packet.setAttribute("offline", "1");
		}
		return packet;
	}
	
	/**
	 * The token is the tenant, then the 14-digit yyyyMMddHHmmss time, then the encoded SHA-256
	 * digest of tenant + time + secret. The timestamp is taken once, so the plain prefix and the
	 * hashed input always use the same second.
	 */
	private String buildToken() {
		String timeStamp = DateUtils.now().format2("yyyyMMddHHmmss");
		String rawToken = tenant + timeStamp + secret;
		// If hashing or encoding throws, the exception is printed and this empty string is
		// returned, so the packet carries an empty token.
		String token = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(rawToken.getBytes("UTF-8"));
			byte[] hash = messageDigest.digest();
			String encoded = this.hexEncoder.decode(hash);
			token = tenant + timeStamp + encoded;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return token;
	}
	
	@SneakyThrows
	private void checkResult(JsonNode response) {
		String rc = response.getChild("result").getChild("code").getValue();
		ResultCode resultCode = new ResultCode(rc);
		if (resultCode.getResultCode() == null) {
			throw new PaymentException(new ResultCode(ErrorCode.BLADPAKIETU_KODBLEDU), ErrorCode.BLADPAKIETU_KODBLEDU.toString());
		}
		
		if (isClientError(resultCode.getResultCode())) {
        	throw new PaymentException(resultCode,
        		response.getChild("result").getChild("message").getValue());
        }
	}
	
	@SneakyThrows
	private void checkRequestId(JsonNode response, JsonObject payload) {
		String responseRequestId = response.getAttributes().getValue("requestId");
		String requestId = payload.getAttributes().getValue("requestId");
		if (!responseRequestId.equalsIgnoreCase(requestId)) {
			throw new PaymentException(new ResultCode(ErrorCode.BLADPAKIETU_NUMER), "Nieprawidłowy numer pakietu");
		}
	}
	
	/**
	 * Lists the codes that checkResult turns into exceptions; any other code returns false.
	 * checkResult calls this only after ruling out null, which a switch on an enum would reject
	 * with a NullPointerException.
	 */
	private boolean isClientError(ErrorCode errorCode) {
		switch (errorCode) {
        case BLADPAKIETU_TYP:
        case BLADPAKIETU_KIERUNEK:
        case BLADPAKIETU_LICZNIK:
        case BLADPAKIETU_IDSKLEPU:
        case BLADPAKIETU_IDKASY:
        case BLADDANYCH_KASANIEZNANA:
        case BLADDANYCH_SKLEPNIEZNANY:
        case BLADPAKIETU_AUTH:
    	case BLADPAKIETU_NOTENANT:	
    	case BLADRABATU_PRZEKRSPRZEDAZLIMIT:
	        return true;
        default:
        	return false;
		}
	}
	
    /**
     * Posts the packet with the lowercased action, for example fwpprecheck for FWPPRECHECK, and an
     * application/xml content type. It checks the result code before the request id, so a
     * client-error reply is reported by its code even when its id differs. A reply that passes is
     * returned unparsed to the caller's response class.
     */
    private JsonNode send(JsonObject payload, PacketType packetType) {
    	JsonNode response = httpClient.sendUnverified(payload, packetType.getAction().toLowerCase(), new Header("Content-Type", "application/xml"));
        checkResult(response);
        checkRequestId(response, payload);
        return response;
    }
	
    /**
     * Sprawdza, czy dany jednorazowy kod rabatu jest prawidłowy. 
     */
    public synchronized VoucherResponse checkVoucherCode(Decimal requestNumber, String code, String cardCode) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.VOUCHERCHECK, requestNumber, true);
    	
    	// Code and cardCode go straight under body, whereas checkVoucher wraps the code in a
    	// voucher element; both use the VOUCHERCHECK type.
    	JsonObject body = new JsonObject("body", "");
    	body.addElement("code", code);
    	body.addElement("cardCode", cardCode);
    	packet.addChild(body);
    	
    	return VoucherResponse.fromResponse(send(packet, PacketType.VOUCHERCHECK));
    }
    
    /**
     * Pobiera z PCB informacje o karcie
     */
    public synchronized CardInfoResponse getCardInfo(String cardCode, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.CARDINFO, requestNumber, true);

    	JsonObject body = new JsonObject("body", "");
    	body.addElement("cardCode", cardCode);
    	packet.addChild(body);
    	
    	// CardInfoResponse reads the points as well as the shared card fields when the result is
    	// OK.
    	return CardInfoResponse.parse(send(packet, PacketType.CARDINFO));
    }
    
    public synchronized CardRegistrationResponse registerCard(CardRegistration card, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.CARDREG, requestNumber, true);

    	JsonObject body = new JsonObject("body", "");
    	
    	// The registration's children are moved under body one by one, so body holds cardCode,
    	// time and the customer element directly. Each child must be a JsonObject, or the cast
    	// throws ClassCastException.
    	JsonNode[] nodes = card.toXml().getChildren();
    	for (JsonNode node: nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	
    	return CardRegistrationResponse.parse(send(packet, PacketType.CARDREG));
    }
    
    /**
     * Sprawdza, czy dany jednorazowy kod kuponu jest prawidłowy.
     */ 
    public synchronized CouponResponse checkCoupon(String code, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.COUPONCHECK, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	// The code is wrapped in a coupon element, whereas checkCouponForCard puts code and
    	// cardCode directly under body under the same COUPONCHECK type.
    	JsonObject coupon = new JsonObject("coupon", "");
    	coupon.addElement("code", code);
    	body.addChild(coupon);
    	packet.addChild(body);
    	return CouponResponse.parse(send(packet, PacketType.COUPONCHECK));
    }
    
    public synchronized CouponResponse checkCouponForCard(String code, String cardCode, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.COUPONCHECK, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	
    	body.addElement("code", code);
    	body.addElement("cardCode", cardCode);
    	packet.addChild(body);
    	return CouponResponse.parse(send(packet, PacketType.COUPONCHECK));
    }
    
    public synchronized CouponResponse emitCoupons(ReceiptSummary receipt, Decimal requestNumber)
    		throws PaymentException, GatewayException, SocketTimeoutException, NoSuchFieldException {
       	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.COUPONEM, requestNumber, true);
       	
    	JsonObject body = new JsonObject("body", "");
    	// Receipt summary children are moved under body as in registerCard. emitVouchers builds
    	// the same body and differs only in its packet type and response class.
    	JsonNode[] nodes = receipt.toDocument().getChildren();
    	for (JsonNode node: nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	return CouponResponse.parse(send(packet, PacketType.COUPONEM));
    }
    
    public synchronized ItemResponse getCustomerInfo(String email, String phone, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.CUSTINFO, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	// The customer is built from email and phone alone and written with toRequest, the same
    	// element that CardRegistration nests.
    	LoyaltyCustomer customer = new LoyaltyCustomer(email, phone);
    	body.addChild(customer.toRequest());
    	packet.addChild(body);
    	
    	return ItemResponse.parse(send(packet, PacketType.CUSTINFO));
    }
    
    /**
     * Pobranie nowych/zmienionych reguł.
     */
    public synchronized ItemsResponse getDownloadRules(CalendarDate after, boolean inclDiscountOffline, 
    		boolean inclSemiOnline, Decimal requestNumber) throws GatewayException, SocketTimeoutException {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.DOWNLRULE, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	// The after value uses the same yyyy-MM-dd HH:mm:ss.SSS pattern as ResponseFields, and the
    	// two flags are sent as 1 or 0.
    	body.addElement("after", after.format2("yyyy-MM-dd HH:mm:ss.SSS"));
    	body.addElement("inclDiscountOffline", inclDiscountOffline ? "1" : "0");
    	body.addElement("inclSemiOnline", inclSemiOnline ? "1" : "0");
    	packet.addChild(body);
    	return ItemsResponse.fromResponse(send(packet, PacketType.DOWNLRULE));
    }

    public synchronized ItemsResponse getDownloadRule(Integer id, Decimal requestNumber) throws GatewayException, SocketTimeoutException {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.DOWNLRULE, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	// Sends a single rule id under the same DOWNLRULE type as getDownloadRules; String.valueOf
    	// writes a null id as the text null.
    	body.addElement("id", String.valueOf(id));
    	packet.addChild(body);
    	
    	return ItemsResponse.fromResponse(send(packet, PacketType.DOWNLRULE));
    }
    
    public synchronized RuleApplicationResponse precheckFwp(Receipt receipt, Decimal requestNumber) {
    	// The header says FWPINFO while send uses the FWPPRECHECK action, so this method differs
    	// from getFwpInfo only in the action passed to sendUnverified.
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.FWPINFO, requestNumber, true);

    	JsonObject body = new JsonObject("body", "");
    	JsonNode[] nodes = receipt.toDocumentWithAmount().getChildren();
    	for (JsonNode node : nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	return RuleApplicationResponse.fromResponse(send(packet, PacketType.FWPPRECHECK));
    }
    
    public synchronized RuleApplicationResponse getFwpInfo(Receipt receipt, Decimal requestNumber) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.FWPINFO, requestNumber, true);

    	JsonObject body = new JsonObject("body", "");
    	JsonNode[] nodes = receipt.toDocumentWithAmount().getChildren();
    	for (JsonNode node : nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	return RuleApplicationResponse.fromResponse(send(packet, PacketType.FWPINFO));
    }
    
    public String getSessionKey() {
		return this.sessionKey;
	}
    
    public synchronized PaymentResponse ping() throws PaymentException {
    	// Uses the configured POS and shop with request number 0, so the reply must carry
    	// requestId 0 to pass checkRequestId.
    	return pingTerminal(posNumber, shopNumber, Amounts.fromInt(0));
    }
    
    public synchronized PaymentResponse pingTerminal(String posNumber, String shopNumber, Decimal requestNumber) throws PaymentException {
    	PacketType packetType = PacketType.PING;
    	// No body is attached; the header alone is sent, addressed to the given POS and shop
    	// instead of the instance's.
    	JsonObject packet = buildPacket(posNumber, shopNumber, packetType, requestNumber, true);
    	return PaymentResponse.parse(send(packet, packetType));
    }
    
    public synchronized SaleAccountCheckResponse checkSaleAccount(int ruleId, String creditAccount, Decimal requestNumber) {
    	PacketType packetType = PacketType.SALEACCOUNTCHECK;
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, packetType, requestNumber, true);
    	JsonObject body = new JsonObject("body", "");
    	// The body holds the single saleAccount element from SaleAccountData, whose element names
    	// SaleAccountCheckResponse reads back.
    	body.addChild(new SaleAccountData(ruleId, creditAccount).toXml());
    	packet.addChild(body);
    	return SaleAccountCheckResponse.parse(send(packet, packetType));
    }
    
    public synchronized SaleCheckResponse checkSale(int ruleId, String scanCode, Decimal amount, Decimal requestNumber) {
    	PacketType packetType = PacketType.SALECHECK;
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, packetType, requestNumber, true);
    	JsonObject body = new JsonObject("body", "");
    	// The body holds the single sale element from SaleItemData, whose element names
    	// SaleCheckResponse reads back.
    	body.addChild(new SaleItemData(ruleId, scanCode, amount).toXml());
    	packet.addChild(body);
    	return SaleCheckResponse.parse(send(packet, packetType));
    }
    
    public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
    
    /**
     * Takes effect from the next packet built, since buildPacket reads the field each time; a
     * request already building keeps the value it read.
     */
    public void setShopNumber(String shopNumber) {
		this.shopNumber = shopNumber;
	}
    
    public synchronized ReceiptResult getTransactionInfo(Receipt receipt, Decimal requestNumber, boolean online)
    		throws PaymentException, GatewayException, SocketTimeoutException, NoSuchFieldException {
    	// The only request that passes its online flag through, adding offline=1 to the header
    	// when the flag is false.
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.TRANSINFO, requestNumber, online);

    	JsonObject body = new JsonObject("body", "");
    	JsonNode[] nodes = receipt.toDocument().getChildren();
    	for (JsonNode node: nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	return ReceiptResult.parse(send(packet, PacketType.TRANSINFO));
    }
    
    public synchronized VoucherResponse checkVoucher(Decimal requestNumber, String code) {
    	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.VOUCHERCHECK, requestNumber, true);
    	
    	JsonObject body = new JsonObject("body", "");
    	// The code is wrapped in a voucher element with no card code, unlike checkVoucherCode.
    	JsonObject voucher = new JsonObject("voucher", "");
    	voucher.addElement("code", code);
    	body.addChild(voucher);
    	packet.addChild(body);
    	
    	return VoucherResponse.fromResponse(send(packet, PacketType.VOUCHERCHECK));
    }
    
    public synchronized PriorityVoucherResponse emitVouchers(ReceiptSummary receipt, Decimal requestNumber)
    		throws PaymentException, GatewayException, SocketTimeoutException, NoSuchFieldException {
       	JsonObject packet = buildPacket(this.posNumber, this.shopNumber, PacketType.VOUCHEREM, requestNumber, true);
       	
    	JsonObject body = new JsonObject("body", "");
    	JsonNode[] nodes = receipt.toDocument().getChildren();
    	for (JsonNode node: nodes) {
    		body.addChild((JsonObject) node);
    	}
    	packet.addChild(body);
    	return PriorityVoucherResponse.fromResponse(send(packet, PacketType.VOUCHEREM));
    }
}
