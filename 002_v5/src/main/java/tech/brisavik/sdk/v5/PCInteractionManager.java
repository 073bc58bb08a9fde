/*
 * Sends PayControl server requests for a user through a network interactor picked by API version
 * 2, 3 or 4. Most operations first reject a null user or empty server URL through their own
 * callback, then call getNetworkInteractor. That method builds the interactor named by
 * user.apiVersion, or, when none is stored, probes the server by cycling through interactors until
 * one reports a version, an error of type 1 arrives, or 30 seconds pass. A detected version is
 * written back through PCUsersManager so later calls skip the probe. Every result, including
 * errors found before any network step, arrives through the caller's callback rather than a return
 * value.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

/**
 * PCInteractionManager - вспомогательный контроллер, инициирующий взаимодействие с сервером PayControl
 * через сетевой интерактор, соответствующий версии API пользователя.
 */
class PCInteractionManager {

	static final String TAG = "PCInteractionManager";

	/**
	 * Set by the constructor to the most recently created manager; null until one is constructed.
	 */
	private static PCInteractionManager instance;
	/**
	 * Time budget in milliseconds (30 * 1000 = 30 000) for the API version probe, measured from
	 * interactorDetectionStartTime.
	 */
	private static final int MAX_INTERACTOR_DETECTION_TIME = 30 * 1000;

	/**
	 * Passed to every interactor this class creates.
	 */
	private Context context;
	/**
	 * Set each time getNetworkInteractor starts a probe. There is one field per manager, so a new
	 * probe resets the clock that every probe still running on the same manager reads.
	 */
	private long interactorDetectionStartTime;

	/**
	 * Returns the last instance built by the constructor, or null if none has been created yet.
	 */
	protected static PCInteractionManager getInstance() {
		return instance;
	}

	/**
	 * Создание контроллера
	 *
	 * @param context контекст
	 */
	protected PCInteractionManager(Context context) {
		this.context = context;
		// Each new manager replaces the previous one as the shared instance.
		instance = this;
	}

	/**
	 * Asks the given interactor for the server's API version. On success, saveInteractor stores
	 * the version and hands a matching interactor to the callback. On error, it recurses with the
	 * next interactor, so one probe can make several network calls before the callback fires once.
	 */
	private void detectAPIVersion(final PCUser user, final PCInteractorCallback callback, final PCNetworkInteractor interactor) {
		interactor.detectAPIVersion(new PCInteractorVersionCallback() {
			@Override
			public void success(int apiVersion) {
				saveInteractor(user, callback, apiVersion);
			}

			@Override
			public void error(PCNetError error) {
				// An error of type 1 ends the probe at once. Any other error, including a null
				// error, falls through to the timeout check and may lead to another attempt.
				if (error != null && error.getType() == 1) {
					callback.error(error);

				} else if (interactorDetectionStartTime != 0 && System.currentTimeMillis() - interactorDetectionStartTime > MAX_INTERACTOR_DETECTION_TIME) {
					// Reports the same code 4 that the request methods use for a missing server
					// URL. The check uses the start time set in getNetworkInteractor, so it
					// applies only once more than 30 000 ms have passed since that probe began.
					callback.error(new PCNetError(4));

				} else {
					// Try the next interactor in the 2 -> 4 -> 3 -> 2 cycle
					switch (interactor.getApiVersion()) {
						// The next interactor is chosen from the version of the one that just
						// failed: 2 goes to 4, 4 to 3 and 3 to 2. For example, a probe starting at
						// V4 tries V4, V3, V2, V4 and so on. Any other version matches no case,
						// and then neither callback method is called. These interactors are built
						// from getPCExternalUrl(), while saveInteractor uses pcInteractionUrl.
						case 2:
							detectAPIVersion(user, callback, new PCNetworkInteractorV4(user.getPCExternalUrl(), context));
							break;
						case 3:
							detectAPIVersion(user, callback, new PCNetworkInteractorV2(user.getPCExternalUrl(), context));
							break;
						case 4:
							detectAPIVersion(user, callback, new PCNetworkInteractorV3(user.getPCExternalUrl(), context));
							break;
					}
				}
			}
		});
	}

	/**
	 * Persists the detected version on the user and returns a freshly built interactor for it. The
	 * interactor that answered the probe is not reused.
	 */
	private void saveInteractor(PCUser user, PCInteractorCallback callback, int apiVersion) {
		LogSystem.i(TAG, "saveInteractor::interactor version = " + apiVersion);
		// A reported version of 0 is treated as 2, so the stored value and the interactor agree.
		if (apiVersion == 0)
			apiVersion = 2;
		// The raw version is saved before the switch. For example, a reported 5 is stored as 5 but
		// gets a V2 interactor through the default case. On the next call, getNetworkInteractor
		// finds no case for 5 and probes again.
		user.apiVersion = apiVersion;
		PCUsersManager.update(user);
		switch (apiVersion) {
			// default shares the V2 branch, so any version other than 3 or 4 yields a V2
			// interactor.
			default:
			case 2:
				callback.success(new PCNetworkInteractorV2(user.pcInteractionUrl, context));
				break;
			case 3:
				callback.success(new PCNetworkInteractorV3(user.pcInteractionUrl, context));
				break;
			case 4:
				callback.success(new PCNetworkInteractorV4(user.pcInteractionUrl, context));
				break;
		}
	}

	/**
	 * Получить текущий контекст
	 *
	 * @return контекст
	 */
	protected Context getContext() {
		return context;
	}

	/***
	 * Determine which network interactor to use
	 * @param user current user
	 * @param callback return callback
	 */
	void getNetworkInteractor(final PCUser user, final PCInteractorCallback callback) {
		// A null user is reported as error 3 without any network traffic.
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		PCNetworkInteractor interactor = null;
		String extServerURL = user.pcInteractionUrl;
		// Only stored versions 2, 3 and 4 pick an interactor directly. Anything else, such as 0 or
		// 5, leaves interactor null and starts detection.
		switch (user.apiVersion) {
			case 4:
				interactor = new PCNetworkInteractorV4(extServerURL, context);
				break;
			case 3:
				interactor = new PCNetworkInteractorV3(extServerURL, context);
				break;
			case 2:
				interactor = new PCNetworkInteractorV2(extServerURL, context);
				break;
		}
		// With a stored version, success is called right away, with no server contact.
		if (interactor != null) {
			LogSystem.d(TAG, "Network interactor defined from user props: " + interactor.getClass().getSimpleName());
			callback.success(interactor);
		} else {
			LogSystem.w(TAG, "No interactor in user props, trying to detected");
			// Last try to determine API version
			interactorDetectionStartTime = System.currentTimeMillis();
			PCNetworkInteractor defaultInteractor;
			// Where the probe starts depends on the user's storage. With old storage it starts at
			// V2 and runs V2, V4, V3. Otherwise it starts at V4 and runs V4, V3, V2. Both then
			// repeat until the time limit.
			if (user.useOldStorage())
				defaultInteractor = new PCNetworkInteractorV2(user.pcInteractionUrl, context);
			else
				defaultInteractor = new PCNetworkInteractorV4(user.pcInteractionUrl, context);
			detectAPIVersion(user, callback, defaultInteractor);
		}
	}

	/**
	 * Регистрирует пользователя на сервере PayControl. При включенном сборе событий
	 * предварительно отправляет события об обнаружении root-доступа и приложений высокого риска
	 *
	 * @param user     пользователь
	 * @param pushID   идентификатор для push-уведомлений
	 * @param callback колбэк
	 */
	protected void registerUser(final PCUser user, final String pushID, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		// The URL check uses getPCExternalUrl(), while interactors are built from
		// pcInteractionUrl. Error 4 is returned before any interactor lookup.
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				// Security events are sent only when the chosen interactor speaks API 3 or higher
				// and the user collects events.
				if (interactor.getApiVersion() >= 3 && user.isCollectEvents()) {
					if (PCSDK.getInstance().checkRoot()) {
						LogSystem.w(TAG, "Root access detected, sending event for user " + user.userId);
						// The event is sent without waiting. Its result is only logged, and
						// registration below goes ahead whether or not the event succeeds.
						sendEvent(user, new PCEvent(PCEvent.Type.RootDetected), new PCNetCallback() {
							@Override
							public void success() {
								LogSystem.i(TAG, "Event about the root access for user " + user.userId + " was registered");
							}

							@Override
							public void error(PCNetError error) {
								LogSystem.w(TAG, "Could not send event about the root access for user " + user.userId + ": " + (error == null ? "unknown reason" : error.getMessage()));
							}
						});
					}
					// A non-empty map of high-risk apps is attached to the event. Like the root
					// event, it is sent without waiting, and its failure does not affect
					// registration.
					HashMap<String, String> spyApps = PCSDK.getInstance().getSpyAppsList();
					if (!spyApps.isEmpty()) {
						LogSystem.w(TAG, "High risk apps detected, sending event for user " + user.userId);
						sendEvent(user, new PCEvent(PCEvent.Type.HighRiskAppsDetected, spyApps), new PCNetCallback() {
							@Override
							public void success() {
								LogSystem.i(TAG, "Event about high risk apps for user " + user.userId + " was registered");
							}

							@Override
							public void error(PCNetError error) {
								LogSystem.w(TAG, "Could not send event about high risk apps for user " + user.userId + ": " + (error == null ? "unknown reason" : error.getMessage()));
							}
						});
					}
				}
				// Each event send calls getNetworkInteractor again inside sendEvent, so this
				// registration request may start before either event request.
				interactor.registerUser(user, pushID, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}


	/**
	 * Выполняет отсылку открытого ключа автоподписи
	 *
	 * @param user     пользователь
	 * @param callback колбэк
	 */
	protected void registerAutoSignPublicKey(final PCUser user, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}

		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.registerAutoSignPublicKey(user, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * отправка на сервер PayControl шаблона дополнительного пароля
	 *
	 * @param user         пользователь
	 * @param extendedAuth модель дополнительной аутентификации
	 * @param callback     колбэк
	 */
	protected void registerExtAuthTemplate(final PCUser user, final PCExtendedAuth extendedAuth, final PCNetCallback callback) {
		// A missing extendedAuth is reported with the same error 3 as a missing user.
		if (user == null || extendedAuth == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.registerExtAuthTemplate(user, extendedAuth, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Получение нового значения challenge для авторизации пользователя
	 *
	 * @param user     пользователь
	 * @param callback колбэк
	 */
	protected void renewChallenge(final PCUser user, final PCRenewChallengeCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.renewChallenge(user, callback);
			}

			@Override
			public void error(PCNetError netError) {
				callback.error(netError);
			}
		});
	}

	/**
	 * Получение нового значения respons для авторизации пользователя
	 *
	 * @param user       пользователь
	 * @param callback   колбэк
	 * @param salt       соль
	 * @param pcSignHMAC HMAC
	 * @param sign       подпись
	 */
	protected void renewResponse(final PCUser user, final String salt, final String pcSignHMAC, final String sign, final PCRenewResponseCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.renewResponse(user, salt, pcSignHMAC, sign, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выпоняет подтверждение выполнения транзакции
	 *
	 * @param user          пользователь
	 * @param transactionId идентификатор транзакции
	 * @param confirmation  подпись
	 * @param gibSid        идентификатор транзакции, используемый ГИБ
	 * @param callback      колбэк
	 */
	protected void confirmTransaction(final PCUser user, final String transactionId, final PCConfirmation confirmation, final String gibSid, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.confirmTransaction(user, transactionId, confirmation, gibSid, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выпоняет автоподтверждение выполнения транзакции
	 *
	 * @param user          пользователь
	 * @param transactionId идентификатор транзакции
	 * @param gibSid        идентификатор транзакции, используемый ГИБ
	 * @param signAuth      подпись
	 * @param callback      колбэк
	 */
	protected void autoconfirm(final PCUser user, final String transactionId, final String gibSid, final String signAuth, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.autoconfirm(user, transactionId, gibSid, signAuth, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выпоняет подтверждение выполнения транзакции
	 *
	 * @param user          пользователь
	 * @param transactionId идентификатор транзакции
	 * @param confirmation  подпись
	 * @param extAuth       шаблон дополнительного пароля
	 * @param gibSid        идентификатор транзакции, используемый ГИБ
	 * @param callback      колбэк
	 */
	protected void confirmTransaction(final PCUser user, final String transactionId, final PCConfirmation confirmation, final PCExtendedAuth extAuth, final String gibSid, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.confirmTransaction(user, transactionId, confirmation, extAuth, gibSid, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выполняет отклонение транзакции
	 *
	 * @param user          пользователь, ассоциируемый с транзакцией
	 * @param transactionId идентификатор транзакции
	 * @param declination   данные, относительно отклонения транзакции
	 * @param callback      колбэк
	 */
	protected void declineTransaction(final PCUser user, final String transactionId, final PCDeclination declination, final PCNetCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.declineTransaction(user, transactionId, declination, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выполняет запрос списка ожидающих транзакций, ассоциированных с
	 * пользователем
	 *
	 * @param user     пользователь
	 * @param callback колбэк
	 */
	protected void getTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getTransactionList(user, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выполняет запрос списка ожидающих транзакций автоподписи, ассоциированных с
	 * пользователем
	 *
	 * @param user     пользователь
	 * @param callback колбэк
	 */
	protected void getAutoSignTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getAutoSignTransactionList(user, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Получает полный объект транзакции с сервера
	 *
	 * @param user          {@link PCUser} пользователь
	 * @param transactionId идентификатор транзакции
	 * @param callback      колбэк
	 */
	protected void getTransactionData(final PCUser user, final String transactionId, final PCGetTransactionCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getTransactionData(user, transactionId, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Получает бинарные данные транзакции с сервера и привязывает их
	 * к объекту транзакции
	 *
	 * @param user        пользователь
	 * @param transaction транзакция
	 * @param callback    колбэк
	 */
	protected void getTransactionBinaryData(final PCUser user, final PCTransaction transaction, final PCGetTransactionBinaryDataCallback callback) {
		// The binary-data callback takes two error slots. Local errors fill the first (PCError)
		// and network errors the second (PCNetError), leaving the other null.
		if (user == null) {
			callback.error(new PCError(11), null);
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(null, new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				// Below API 3, nothing is fetched from the server. The transaction succeeds only
				// if it already holds non-empty storedBinaryData, and otherwise gets PCError 31.
				if (interactor.getApiVersion() < 3) {
					if (transaction.storedBinaryData != null && transaction.storedBinaryData.length() != 0)
						callback.success(transaction);
					else
						callback.error(new PCError(31), null);
				} else {
					// From API 3 on, cached data wins. A transaction that declares no binary data
					// gets PCError 31. Only the remaining case, with binary data declared but not
					// cached, goes to the server.
					if (transaction.storedBinaryData != null && transaction.storedBinaryData.length() > 0)
						callback.success(transaction);
					else if (!transaction.hasBinaryData())
						callback.error(new PCError(31), null);
					else
						interactor.getTransactionBinaryData(user, transaction, callback);
				}
			}

			@Override
			public void error(PCNetError error) {
				callback.error(null, error);
			}
		});
	}

	/**
	 * Отправляет событие, ассоциированное с пользователем
	 *
	 * @param user     {@link PCUser} пользователь
	 * @param callback колбэк
	 * @param event    событие
	 */
	protected void sendEvent(final PCUser user, final PCEvent event, final PCNetCallback callback) {
		if (user == null || event == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		// Unlike the other methods, sending an event also requires the collect-events flag in
		// keyFlags, and fails with error 7 otherwise. This is the check the registerUser events
		// rely on when they run.
		if (!UserFlags.isCollectEvents(user.keyFlags)) {
			callback.error(new PCNetError(7));
			return;
		}
		PCInteractionManager.this.getNetworkInteractor(user, new PCInteractionManager.PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.sendEvent(user, event, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Метод получения списка доступных методов восстановления пользователя
	 *
	 * @param vsid             - идентификатор системы
	 * @param username         - логин пользователя
	 * @param pcExternalURL    - адрес сервера PayControl
	 * @param restoreCallback  - коллбэк
	 */
	protected void getUserRestoreMethods(String vsid, String username, String pcExternalURL, final PCRestoreMethodsCallback restoreCallback) {
		// Builds a temporary PCUser from the given identifiers, because the interactors take a
		// user. No null or empty URL check is done here. If getNetworkInteractor has to probe,
		// saveInteractor passes this temporary user to PCUsersManager.update.
		final PCUser fakeUser = new PCUser();
		fakeUser.pcInteractionUrl = pcExternalURL;
		fakeUser.systemId = vsid;
		fakeUser.userId = username;
		// Storage version 5 is set on the temporary user. Whether it counts as old storage, and so
		// where the probe starts, is decided by useOldStorage.
		fakeUser.storageVersion = 5;
		getNetworkInteractor(fakeUser, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getUserRestoreMethods(fakeUser, restoreCallback);
			}

			@Override
			public void error(PCNetError error) {
				restoreCallback.error(error);
			}
		});
	}

	/**
	 * Запрос настроек рейтингового механизма с сервера Brisavik
	 *
	 * @param user     пользователь
	 * @param callback колбэк
	 */
	protected void getScoringSettings(final PCUser user, final PCAutoSigner.GetScoringSettingsCallback callback) {
		if (user == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getScoringSettings(user, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Выполнение запроса на восстановление пользователя
	 *
	 * @param systemId         - идентификатор системы
	 * @param username         - логин пользователя
	 * @param pcExternalURL    - адрес сервера PayControl
	 * @param extAuth          - дополнительный пароль пользователя
	 * @param restoreCallback  - коллбэк
	 */
	protected void restoreUser(@NonNull String systemId, @NonNull String username, @NonNull String pcExternalURL, @NonNull final PCExtendedAuth extAuth, @NonNull final PCRestoreCallback restoreCallback) {
		// Same temporary-user setup as getUserRestoreMethods. Network errors go to the second slot
		// of the restore callback, with null in the first.
		final PCUser fakeUser = new PCUser();
		fakeUser.pcInteractionUrl = pcExternalURL;
		fakeUser.systemId = systemId;
		fakeUser.userId = username;
		fakeUser.storageVersion = 5;
		getNetworkInteractor(fakeUser, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.restoreUser(fakeUser, extAuth, restoreCallback);
			}

			@Override
			public void error(PCNetError error) {
				restoreCallback.error(null, error);
			}
		});
	}

	/**
	 * Запрос списков платежных поручений
	 *
	 * @param user         пользователь
	 * @param listCallback колбэк
	 */
	protected void getOperationList(final PCUser user,
									final PCListOperationsCallback listCallback) {
		if (user == null) {
			listCallback.error(new PCNetError(3));
			return;
		}
		// Operation methods check pcInteractionUrl directly, the field the interactors are built
		// from, instead of getPCExternalUrl().
		if (user.pcInteractionUrl == null || user.pcInteractionUrl.isEmpty()) {
			listCallback.error(new PCNetError(4));
			return;
		}

		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getOperationsList(user, listCallback);
			}

			@Override
			public void error(PCNetError error) {
				listCallback.error(error);
			}
		});
	}

	/**
	 * Запрос деталей по платежному поручению
	 *
	 * @param user           пользователь
	 * @param operationId    id пп
	 * @param operationCallback колбэк
	 */
	protected void getOperationData(final PCUser user, final String operationId, final PCGetOperationCallback operationCallback) {
		if (user == null) {
			operationCallback.error(new PCNetError(3));
			return;
		}
		if (user.pcInteractionUrl == null || user.pcInteractionUrl.isEmpty()) {
			operationCallback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getOperationData(user, operationId, operationCallback);
			}

			@Override
			public void error(PCNetError error) {
				operationCallback.error(error);
			}
		});
	}

	/**
	 * Обработка пакета платежного поручения
	 *
	 * @param user                 пользователь
	 * @param operation            платежное поручение
	 * @param confirmTransactions  подтверждаемые транзакции
	 * @param declineTransactions  отклоняемые транзакции
	 * @param extAuth              шаблон дополнительного пароля
	 * @param processOperationCallback колбэк
	 */
	protected void processOperation(@NonNull final PCUser user, @NonNull final PCOperation operation, @Nullable List<PCTransaction> confirmTransactions,
									@Nullable List<PCTransaction> declineTransactions, @Nullable final PCExtendedAuth extAuth, @NonNull final PCProcessOperationCallback processOperationCallback) {
		// Сценарий:
		// проверка наличия ключей для подтверждения выбранных в пп транзакций
		// создание подписей для каждой транзакции
		// отправка подписанных транзакций вместе с пп

		if (user == null) {
			// A user marked @NonNull is still checked. Local failures here use PCError codes,
			// while the later URL and network failures use PCNetError.
			processOperationCallback.error(new PCError(11));
			return;
		}
		if (operation == null) {
			// A null operation uses code 37, the same code reported below when a transaction is
			// both confirmed and declined.
			processOperationCallback.error(new PCError(37));
			return;
		}

		LogSystem.d(TAG, "Processing operation with ID " + operation.operationId);
		// Checked before any list validation or signing, so a user who cannot sign gets error 13
		// even for a decline-only request.
		if (!user.isReadyToSign()) {
			processOperationCallback.error(new PCError(13));
			return;
		}

		// Selections are validated unless the whole operation is confirmed or declined at once
		if ((confirmTransactions != operation.transactions || (declineTransactions != null && !declineTransactions.isEmpty()))
				&& (declineTransactions != operation.transactions || (confirmTransactions != null && !confirmTransactions.isEmpty()))) {

			// Validation is skipped only when one argument is the very same list object as
			// operation.transactions (a reference comparison, not equals) and the other is null or
			// empty. For example, passing operation.transactions with null skips it, while passing
			// a copy of that list runs the checks. Inside, empty selections on both sides give
			// error 36.
			if ((confirmTransactions == null || confirmTransactions.isEmpty()) && (declineTransactions == null || declineTransactions.isEmpty())) {
				processOperationCallback.error(new PCError(36));
				return;
			}

			// Every confirmed transaction must be found in the operation's list by contains, which
			// uses equals. The first one missing gives error 35.
			if (confirmTransactions != null && !confirmTransactions.isEmpty()) {
				for (PCTransaction transaction : confirmTransactions) {
					if (!operation.transactions.contains(transaction)) {
						processOperationCallback.error(new PCError(35));
						return;
					}
				}
			}

			if (declineTransactions != null && !declineTransactions.isEmpty()) {
				for (PCTransaction transaction : declineTransactions) {
					if (!operation.transactions.contains(transaction)) {
						processOperationCallback.error(new PCError(35));
						return;
					}
				}
			}

			// The overlap check runs only when both lists are non-null. Any transaction present in
			// both lists gives error 37.
			if (declineTransactions != null && confirmTransactions != null) {
				for (PCTransaction transaction : declineTransactions) {
					if (confirmTransactions.contains(transaction)) {
						processOperationCallback.error(new PCError(37));
						return;
					}
				}
				for (PCTransaction transaction : confirmTransactions) {
					if (declineTransactions.contains(transaction)) {
						processOperationCallback.error(new PCError(37));
						return;
					}
				}
			}
		}


		// Confirmations are built locally, one per transaction and keyed by transactionId. Two
		// transactions with the same ID leave only the later entry. The first non-zero code from
		// prepareConfirmation is wrapped in a PCError and stops processing, so no request is sent.
		final HashMap<String, PCConfirmation> confirmations = new HashMap<>();
		if (confirmTransactions != null) {
			for (PCTransaction transaction : confirmTransactions) {
				PCConfirmation confirmation = new PCConfirmation();
				int error = PCTransactionsManager.prepareConfirmation(user, transaction, confirmation);
				if (error != 0) {
					processOperationCallback.error(new PCError(error));
					return;
				} else {
					confirmations.put(transaction.transactionId, confirmation);
				}
			}
		}
		// Declinations follow the same rules as confirmations, using the code from
		// prepareDeclination.
		final HashMap<String, PCDeclination> declinations = new HashMap<>();
		if (declineTransactions != null) {
			for (PCTransaction transaction : declineTransactions) {
				PCDeclination declination = new PCDeclination();
				int error = PCTransactionsManager.prepareDeclination(user, transaction, declination);
				if (error != 0) {
					processOperationCallback.error(new PCError(error));
					return;
				} else {
					declinations.put(transaction.transactionId, declination);
				}
			}
		}

		// The URL is checked only after all confirmations and declinations have been prepared. A
		// missing URL therefore still costs the local signing work before error 4 is reported.
		if (user.pcInteractionUrl == null || user.pcInteractionUrl.isEmpty()) {
			processOperationCallback.error(new PCNetError(4));
			return;
		}

		// Both maps are handed to the interactor together, so confirmations and declinations for
		// the operation go out in a single call.
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.processOperation(user, operation, confirmations, declinations, extAuth, processOperationCallback);
			}

			@Override
			public void error(PCNetError error) {
				processOperationCallback.error(error);
			}
		});

	}

	/**
	 * Получения данных о сертификате с сервера
	 *
	 * @param user пользователь
	 * @param callback колбэк
	 */
	protected void getCertificateInfo(@NonNull final PCUser user, @NonNull final PCGetCertificateInfoCallback callback) {
		// A null user gives error 3, the same code the other methods use.
		if (user == null || callback == null) {
			callback.error(new PCNetError(3));
			return;
		}
		if (user.pcInteractionUrl == null || user.pcInteractionUrl.isEmpty()) {
			callback.error(new PCNetError(4));
			return;
		}
		getNetworkInteractor(user, new PCInteractorCallback() {
			@Override
			public void success(PCNetworkInteractor interactor) {
				interactor.getCertificateInfo(user, callback);
			}

			@Override
			public void error(PCNetError error) {
				callback.error(error);
			}
		});
	}

	/**
	 * Receives the interactor chosen by getNetworkInteractor, or the reason none could be chosen.
	 * Every request method implements it by forwarding errors to its own callback.
	 */
	interface PCInteractorCallback {
		void success(PCNetworkInteractor interactor);

		void error(PCNetError error);
	}

	/**
	 * Used only by the version probe. saveInteractor treats a reported 0 as version 2.
	 */
	interface PCInteractorVersionCallback {
		void success(int version);

		void error(PCNetError error);
	}

	/**
	 * Passed unchanged to the interactor by renewChallenge. Before that, it also receives the
	 * local errors 3 and 4.
	 */
	interface PCRenewChallengeCallback {
		void success(PCKeyChallenge challenge);

		void error(PCNetError error);
	}

	/**
	 * Passed unchanged to the interactor by renewResponse. On success it receives a PCUser, and it
	 * shares the null-user and missing-URL errors with the other methods.
	 */
	interface PCRenewResponseCallback {
		void success(PCUser user);

		void error(PCNetError error);
	}
}
